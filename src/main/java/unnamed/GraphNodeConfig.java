/*
 * A message type whose behaviour is reached through dynamicMethod. dynamicMethod switches on an
 * operation index to return the memoized flag, field info, a new instance, a builder, the default
 * instance or a lazily built parser. A default instance is created and registered when the class
 * loads.
 */
package unnamed;

public final class GraphNodeConfig extends GeneratedMessage {
    public static final int INPUT_SIDE_PACKET_FIELD_NUMBER = 2;
    public static final int OPTIONS_FIELD_NUMBER = 3;
    public static final int OUTPUT_STREAM_HANDLER_FIELD_NUMBER = 1;
    private static volatile MessageParser PARSER;
    /**
     * Declared before the static block, so it already exists when it is registered below.
     */
    private static final GraphNodeConfig DEFAULT_INSTANCE = new GraphNodeConfig();
    private int bitField0_;
    private NodeOptions options_;
    /**
     * Starts at 2, a value distinct from the 0 and 1 that branch 1 stores.
     */
    private byte memoizedIsInitialized = 2;
    private java.lang.String outputStreamHandler_ = "InOrderOutputStreamHandler";
    private MutableCopyable inputSidePacket_ = ArrayBackedList.EMPTY;

    static {
        GeneratedMessage.registerDefaultInstance(GraphNodeConfig.class, DEFAULT_INSTANCE);
    }
    @Override
    public final MessageBuilder newBuilderForType() {
        return createBuilder();
    }
    @Override
    public final MessageBuilder toBuilder() {
        return copyToBuilder();
    }
    @Override
    public final java.lang.Object dynamicMethod(int arg1, GeneratedMessage arg2) {
        switch (PathBuilderHelpers.zeroBasedIndex(arg1)) {
            case 0:
                return memoizedIsInitialized;
            case 1:
                // Stores 0 when arg2 is null and 1 otherwise, and returns nothing.
                memoizedIsInitialized = (byte) (arg2 == null ? 0 : 1);
                return null;
            case 2: {
                Object[] fieldNames = {"bitField0_", "outputStreamHandler_", "inputSidePacket_", "options_"};
                return new EncodedMessageInfo(DEFAULT_INSTANCE, "", fieldNames);
            }
            case 3:
                return new GraphNodeConfig();
            case 4:
                return new GeneratedBuilder(18, DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                MessageParser parser = PARSER;
                // Uses double-checked locking: the volatile read skips the lock once a parser is
                // set, and the recheck inside the lock keeps two threads from publishing different
                // parsers.
                if (parser == null) {
                    synchronized (GraphNodeConfig.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default:
                // Indexes outside 0 to 6 are reported and yield null.
                Logger2.reportUnreachable();
                return null;
        }
    }
    @Override
    public final GeneratedMessage getDefaultInstanceForType() {
        return lookupDefaultInstance();
    }
}
