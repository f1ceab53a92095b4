/*
 * Message type with three throttling fields, maxInFlight_, maxInQueue_ and inFlightTimeout_,
 * numbered 1, 2 and 3 and tracked through presence bits in bitField0_. Class initialization
 * creates the shared default instance and registers it. It also builds ext, an extension of
 * ExtensionContainer with number 326963320 and MESSAGE wire type. dynamicMethod is the single
 * entry point for metadata, new instances, builders, the default instance and the parser, chosen
 * by a zero-based index.
 */
package unnamed;

public final class ThrottleConfig extends GeneratedMessage {
    public static final int EXT_FIELD_NUMBER = 326963320;
    public static final int IN_FLIGHT_TIMEOUT_FIELD_NUMBER = 3;
    public static final int MAX_IN_FLIGHT_FIELD_NUMBER = 1;
    public static final int MAX_IN_QUEUE_FIELD_NUMBER = 2;
    private static final ThrottleConfig DEFAULT_INSTANCE;
    private static volatile MessageParser PARSER;
    public static final ProtoMessageInfo ext;
    private int bitField0_;
    private long inFlightTimeout_;
    /**
     * A new instance starts with maxInFlight_ 1 even before its presence bit is set.
     */
    private int maxInFlight_ = 1;
    private int maxInQueue_;

    static {
        ThrottleConfig throttleConfig = new ThrottleConfig();
        DEFAULT_INSTANCE = throttleConfig;
        GeneratedMessage.registerDefaultInstance(ThrottleConfig.class, throttleConfig);
        ext = GeneratedMessage.newExtension(ExtensionContainer.getDefaultInstance(), throttleConfig, throttleConfig, 326963320, WireFieldType.MESSAGE);
    }

    public static ThrottleConfigBuilder newBuilder() {
        return (ThrottleConfigBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int method, GeneratedMessage other) {
        switch (PathBuilderHelpers.zeroBasedIndex(method)) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                // Field names follow bitField0_ in field-number order 1, 2, 3.
                return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"bitField0_", "maxInFlight_", "maxInQueue_", "inFlightTimeout_"});
            case 3:
                return new ThrottleConfig();
            case 4:
                return new ThrottleConfigBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Double-checked locking: the volatile PARSER is re-read under the class lock, so
                // only one parser is created.
                MessageParser messageParser = PARSER;
                if (messageParser == null) {
                    synchronized (ThrottleConfig.class) {
                        messageParser = PARSER;
                        if (messageParser == null) {
                            messageParser = new ProtoMessageParser(DEFAULT_INSTANCE);
                            PARSER = messageParser;
                        }
                    }
                }
                return messageParser;
            // Unknown indices call CalibrationEventLogger.unsupportedOperation and return null if
            // that call returns.
            default:
                CalibrationEventLogger.unsupportedOperation();
                return null;
        }
    }

    @Override
    public final GeneratedMessage getDefaultInstanceForType() {
        return defaultInstance();
    }

    @Override
    public final MessageBuilder newBuilderForType() {
        return newBuilderInstance();
    }

    @Override
    public final MessageBuilder toBuilder() {
        return toBuilderInstance();
    }

    /**
     * Sets presence bit 1 and the value 1; setMaxInQueueToOne does the same with bit 2.
     */
    public final void setMaxInFlightToOne() {
        this.bitField0_ |= 1;
        this.maxInFlight_ = 1;
    }

    public final void setMaxInQueueToOne() {
        this.bitField0_ |= 2;
        this.maxInQueue_ = 1;
    }
}
