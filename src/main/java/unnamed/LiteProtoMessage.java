/*
 * Defines a protobuf message type with one nested message field, built on the shaded protobuf
 * runtime. It registers its default instance when the class loads. It caches its initialization
 * check in memoizedIsInitialized: 2 means not yet computed, 1 means initialized and 0 means not
 * initialized.
 */
package unnamed;

public final class LiteProtoMessage extends ShadedProtoMessage {
    private static final LiteProtoMessage DEFAULT_INSTANCE;
    private byte memoizedIsInitialized = 2;
    private ProtoList unknownFields = EmptyProtoList.EMPTY;

    static {
        LiteProtoMessage liteProtoMessage = new LiteProtoMessage();
        DEFAULT_INSTANCE = liteProtoMessage;
        ShadedProtoMessage.registerDefaultInstance(LiteProtoMessage.class, liteProtoMessage);
    }

    @Override
    public final Object dynamicMethod(int i, ShadedProtoMessage message) {
        // Ordinals are 1-based, so i - 1 selects the case. For example, dynamicMethod(2, null)
        // reaches case 1 and stores 0. Unknown ordinals return null.
        switch (i - 1) {
            case 0:
                return Byte.valueOf(this.memoizedIsInitialized);
            case 2:
                Object[] objects = {"", NestedLiteProto.class};
                return new ShadedMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new LiteProtoMessage();
            case 4:
                return new Wrapper(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 1:
                // Records the result of an initialization check and then falls through to return
                // null.
                this.memoizedIsInitialized = message == null ? (byte) 0 : 1;
        }
        return null;
    }
}
