/*
 * Implements a message handler that works on a message's unknown-field store. Hashing, equality
 * and serialized size all come from that store, and newInstance builds an empty message from the
 * default instance. getSerializedSize walks the stored entries once and caches the total in the
 * store, then returns that cached value while cachedSize holds anything other than -1.
 */
package unnamed;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class MessageSchema implements MessageHandler {
    public final UnknownFieldHandler owner;
    public final MessageLike defaultInstance;

    public MessageSchema(UnknownFieldHandler unknownFieldSchema, ExtensionHandler extensionHandler, MessageLike defaultInstance) {
        this.owner = unknownFieldSchema;
        this.defaultInstance = defaultInstance;
    }

    @Override
    public final void makeImmutable(Object obj) {
        this.owner.getClass();
        UnknownFieldStore fields = ((MutableMessage) obj).unknownFields;
        // Only the store's flag changes here, and the check skips the write when the flag is
        // already cleared.
        if (fields.mutable) {
            fields.mutable = false;
        }
        obj.getClass();

        throw new ClassCastException();
    }

    @Override
    public final int hashCodeOf(MutableMessage message) {
        this.owner.getClass();
        return message.unknownFields.hashCode();
    }

    @Override
    public final boolean isEqual(MutableMessage message, MutableMessage other) {

        this.owner.getClass();
        return message.unknownFields.equals(other.unknownFields);
    }

    @Override
    public final Object newInstance() {
        MessageLike instance = this.defaultInstance;
        // A MutableMessage default makes its own fresh mutable instance; any other default is
        // built partially from a new builder.
        if (instance instanceof MutableMessage) {
            return ((MutableMessage) instance).newMutableInstance();
        }
        return instance.newBuilder().buildPartial();
    }

    @Override
    public final void mergeFromReader(Object obj, InputReader reader, ExtensionLookup lookup) {
        this.owner.getClass();
        UnknownFieldHandler.prepare(obj);
        obj.getClass();
        throw new ClassCastException();
    }

    @Override
    public final void writeTo(Object obj, OutputWriter writer) {
        CodecSupport.requireValue(obj);
        throw null;
    }

    @Override
    public final void mergeFromBytes(Object obj, byte[] bArr, int i, int i2, DecodeState state) {
        MutableMessage message = (MutableMessage) obj;
        UnknownFieldStore fields = message.unknownFields;
        // EMPTY is a shared store, so a message still pointing at it is given its own new store
        // first.
        if (fields == UnknownFieldStore.EMPTY) {
            fields = UnknownFieldStore.create();
            message.unknownFields = fields;
        }
        obj.getClass();
        throw new ClassCastException();
    }

    @Override
    public final void mergeFrom(Object obj, Object obj2) {
        MergeSupport.mergeUnknownFields(this.owner, obj, obj2);
    }

    @Override
    public final boolean isInitialized(Object obj) {
        CodecSupport.requireValue(obj);
        throw null;
    }

    @Override
    public final int getSerializedSize(MutableMessage message) {

        this.owner.getClass();
        UnknownFieldStore fields = message.unknownFields;
        int size = fields.cachedSize;
        // -1 marks a size that has not been computed yet.
        if (size == -1) {
            int total = 0;

            for (int index = 0; index < fields.count; index++) {
                // Shifting the tag right by three drops its low three bits, so a tag of 42 gives
                // type id 5.
                int typeId = fields.tags[index] >>> 3;
                ByteBlock bytes = (ByteBlock) fields.values[index];
                int groupTagSize = CodedSizes.varintSize(8);
                int typeIdTagSize = CodedSizes.varintSize(16);
                int typeIdSize = CodedSizes.varintSize(typeId) + typeIdTagSize;
                int messageTagSize = CodedSizes.varintSize(24);
                int length = bytes.size();
                // Each entry adds the group tag size twice, the type-id tag plus the varint of the
                // type id, and whatever SchemaRegistry.combineSizes makes of the payload length
                // and the message tag size; with no entries the total is 0.
                total += groupTagSize + groupTagSize + typeIdSize + SchemaRegistry.combineSizes(length, length, messageTagSize);
            }
            fields.cachedSize = total;
            return total;
        }
        return size;
    }
}
