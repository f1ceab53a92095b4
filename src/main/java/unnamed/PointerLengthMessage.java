/*
 * Defines a protobuf-lite style message holding two longs, a pointer at field number 1 and a
 * length at field number 2, with a presence bit field. Its shared default instance is registered
 * in the static block. dispatch answers the runtime's requests by index: an initialized flag,
 * layout info, a new instance, a builder, the default instance, and a parser created lazily.
 */
package unnamed;

public final class PointerLengthMessage extends LiteMessage {
    public static final int LENGTH_FIELD_NUMBER = 2;
    private static volatile MessageParser PARSER;
    public static final int POINTER_FIELD_NUMBER = 1;
    private static final PointerLengthMessage DEFAULT_INSTANCE = new PointerLengthMessage();
    private int bitField0_;
    private long length_;
    private long pointer_;

    static {
        LiteMessage.registerDefaultInstance(PointerLengthMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final MessageBuilder newBuilderForType() {
        return createBuilder();
    }

    @Override
    public final MessageBuilder toBuilder() {
        return toBuilderImpl();
    }

    @Override
    public final Object dispatch(int method, LiteMessage message) {
        // The runtime's method code is mapped to an index, then checked against 0 through 6.
        int ordinal = MethodIndex.of(method);
        if (ordinal == 0) {
            // Index 0 reports the message as initialized by returning 1.
            return (byte) 1;
        }
        if (ordinal == 1) {
            return null;
        }
        if (ordinal == 2) {
            // The names list the fields in the order the layout reads them, with the bit field
            // first.
            return new MessageLayout(DEFAULT_INSTANCE, "", new Object[]{"bitField0_", "pointer_", "length_"});
        }
        if (ordinal == 3) {
            return new PointerLengthMessage();
        }
        if (ordinal == 4) {
            return new DefaultBuilder(4, DEFAULT_INSTANCE);
        }
        if (ordinal == 5) {
            return DEFAULT_INSTANCE;
        }
        if (ordinal != 6) {
            CalibrationEventLogger.unreachable();
            return null;
        }
        // Double-checked locking: PARSER is volatile, so a parser created inside the lock is seen
        // by other threads, and only one is ever stored.
        MessageParser parser = PARSER;
        if (parser == null) {
            synchronized (PointerLengthMessage.class) {
                MessageParser parser2 = PARSER;
                parser = parser2;
                if (parser2 == null) {
                    parser = new InstanceParser(DEFAULT_INSTANCE);
                    PARSER = parser;
                }
            }
        }
        return parser;
    }

    @Override
    public final LiteMessage getDefaultInstanceForType() {
        return defaultInstance();
    }
}
