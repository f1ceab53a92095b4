/*
 * Defines a protobuf message type with one nested message field, built on the shaded protobuf
 * runtime. parseFrom parses a whole byte array with an empty extension table. If a message comes
 * back that fails the initialization check, it reports the error and returns null instead of the
 * message. dynamicMethod supplies the field layout, new instances, the builder and the default
 * instance.
 */
package unnamed;

public final class SerializedProtoMessage extends ShadedProtoMessage {
    private static final SerializedProtoMessage DEFAULT_INSTANCE;
    private ProtoList unknownFields = EmptyProtoList.EMPTY;

    static {
        SerializedProtoMessage serializedProtoMessage = new SerializedProtoMessage();
        DEFAULT_INSTANCE = serializedProtoMessage;
        ShadedProtoMessage.registerDefaultInstance(SerializedProtoMessage.class, serializedProtoMessage);
    }

    public static SerializedProtoMessage parseFrom(byte[] bytes) {
        SerializedProtoMessage defaultInstance = DEFAULT_INSTANCE;
        int length = bytes.length;
        // read only so that these classes are initialised before parsing
        ExtensionTable registry = ExtensionTable.EMPTY;
        SchemaCache schemas = SchemaCache.INSTANCE;
        // Parses all bytes.length bytes starting at offset 0.
        ShadedProtoMessage message = ShadedProtoMessage.parsePartialFrom(defaultInstance, bytes, length, ExtensionTable.EMPTY);
        // The check runs only on a non-null result. A message that fails it is never returned; the
        // error message is reported and parseFrom returns null.
        if (message != null && !ShadedProtoMessage.isInitialized(message, true)) {
            ProtoErrors.report(new MessageNotInitializedException().getMessage());
            return null;
        }
        return (SerializedProtoMessage) message;
    }

    @Override
    public final Object dynamicMethod(int i, ShadedProtoMessage message) {
        // Ordinals are 1-based; unknown ordinals return null.
        switch (i - 1) {
            case 0:
                // The initialization check always reports 1 for this type.
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] objects = {"", NestedProto.class};
                return new ShadedMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new SerializedProtoMessage();
            case 4:
                return new Wrapper(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
        return null;
    }

    public final ProtoList getUnknownFields() {
        return unknownFields;
    }
}
