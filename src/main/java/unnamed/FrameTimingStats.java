/*
 * Describes frame-timing statistics as a lite protobuf message. It has five optional scalar fields
 * and one repeated list of InvocationCount entries. Each setter sets the field's presence bit in
 * bitField0_ and then stores the value. dynamicMethod is the single entry point the runtime uses
 * to get the initialization state, field layout, new instances, builders, the default instance and
 * a lazily created shared parser.
 */
package unnamed;

public final class FrameTimingStats extends ProtoMessage {
    public static final int DROPPED_FIELD_NUMBER = 7;
    public static final int ELAPSED_TIME_MS_FIELD_NUMBER = 6;
    public static final int INVOCATION_COUNT_FIELD_NUMBER = 8;
    public static final int MODE_FIELD_NUMBER = 1;
    /**
     * Created on first request in dynamicMethod and reused after that; volatile for the
     * double-checked locking there.
     */
    private static volatile ProtoParser PARSER = null;
    public static final int PIPELINE_AVERAGE_LATENCY_MS_FIELD_NUMBER = 4;
    public static final int PIPELINE_PEAK_LATENCY_MS_FIELD_NUMBER = 5;
    private static final FrameTimingStats DEFAULT_INSTANCE = new FrameTimingStats();
    /**
     * Presence bits are 1, 2, 4, 8 and 16 for mode, average latency, peak latency, elapsed time
     * and dropped, which does not match the field numbers. For example, setMode followed by
     * setDropped leaves 17. The repeated field has no bit.
     */
    private int bitField0_;
    private long dropped_;
    private long elapsedTimeMs_;
    private int mode_;
    private long pipelineAverageLatencyMs_;
    private long pipelinePeakLatencyMs_;
    /**
     * Starts as the shared empty list and is swapped for a mutable copy on the first add.
     */
    private MutableCopyable invocationCount_ = EmptyFieldList.EMPTY;

    static {
        // DEFAULT_INSTANCE is declared above this block, so it is already built when it is
        // registered.
        ProtoMessage.registerDefaultInstance(FrameTimingStats.class, DEFAULT_INSTANCE);
    }

    public static FrameTimingStatsBuilder newBuilder() {
        return (FrameTimingStatsBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public final void setPipelinePeakLatencyMs(long j) {
        this.bitField0_ |= 4;
        this.pipelinePeakLatencyMs_ = j;
    }

    @Override
    public final ProtoBuilder newBuilderForType() {
        return builderForType();
    }

    @Override
    public final ProtoBuilder toBuilder() {
        return toBuilderInstance();
    }

    @Override
    public final Object dynamicMethod(int i, ProtoMessage message) {
        switch (MethodOrdinals.of(i)) {
            case 0:
                // The initialization check always reports 1, since the message has no required
                // fields to check.
                return (byte) 1;
            case 1:
                return null;
            case 2:
                {
                    // Lists the backing fields in layout order. EnumVerifiers.MODE follows mode_
                    // to check enum values, and InvocationCount.class follows the repeated field
                    // to give its element type.
                    Object[] objects = {"bitField0_", "mode_", EnumVerifiers.MODE, "pipelineAverageLatencyMs_", "pipelinePeakLatencyMs_",
                            "elapsedTimeMs_", "dropped_", "invocationCount_", InvocationCount.class};
                    return new MessageInfo(DEFAULT_INSTANCE, "", objects);
                }
            case 3:
                return new FrameTimingStats();
            case 4:
                return new FrameTimingStatsBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                {
                    ProtoParser parser = PARSER;
                    if (parser == null) {
                        ProtoParser created;
                        synchronized (FrameTimingStats.class) {
                            created = PARSER;
                            if (created == null) {
                                created = new DefaultParser(DEFAULT_INSTANCE);
                                PARSER = created;
                            }
                        }
                        return created;
                    }
                    return parser;
                }
            default:
                Logger.logUnsupported();
                return null;
        }
    }

    @Override
    public final ProtoMessage getDefaultInstanceForType() {
        return defaultInstanceForType();
    }

    public final void addInvocationCount(InvocationCount invocationCount) {
        MutableCopyable invocationCount_ = this.invocationCount_;
        // A list that is not mutable, such as the shared empty one, is copied before the add so
        // that other instances do not see the change.
        if (!((ProtobufListImpl) invocationCount_).isMutable) {
            invocationCount_ = ProtoMessage.mutableCopy(invocationCount_);
            this.invocationCount_ = invocationCount_;
        }
        invocationCount_.add(invocationCount);
    }

    public final void setDropped(long j) {
        this.bitField0_ |= 16;
        this.dropped_ = j;
    }

    public final void setElapsedTimeMs(long j) {
        this.bitField0_ |= 8;
        this.elapsedTimeMs_ = j;
    }

    public final void setMode(FrameMode frameMode) {
        this.mode_ = frameMode.number;
        this.bitField0_ |= 1;
    }

    public final void setPipelineAverageLatencyMs(long j) {
        this.bitField0_ |= 2;
        this.pipelineAverageLatencyMs_ = j;
    }
}
