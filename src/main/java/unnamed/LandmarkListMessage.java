/*
 * A message type holding a list of landmark entries. Its default instance is registered when the
 * class loads, and its behaviour is served by dynamicMethod, which switches on an operation index
 * the same way GraphNodeConfig does.
 */
package unnamed;

public final class LandmarkListMessage extends GeneratedMessage {
    public static final int LANDMARK_FIELD_NUMBER = 1;
    private static volatile MessageParser PARSER = null;
    private static final LandmarkListMessage DEFAULT_INSTANCE = new LandmarkListMessage();
    private MutableCopyable landmark_ = ArrayBackedList.EMPTY;

    static {
        GeneratedMessage.registerDefaultInstance(LandmarkListMessage.class, DEFAULT_INSTANCE);
    }

    public static MessageParser parser() {
        // Passes code 7 and casts the result to MessageParser, so this relies on zeroBasedIndex
        // mapping 7 to the parser branch, case 6.
        return (MessageParser)LandmarkListMessage.DEFAULT_INSTANCE.dynamicMethod(7, null);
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
                // Always reports initialized as constant 1 and keeps no memoized state; branch 1
                // ignores its argument.
                return (byte) 1;
            case 1:
                return null;
            case 2: {
                // Pairs landmark_ with LandmarkMessage.class in the field info.
                Object[] fieldInfo = {"landmark_", LandmarkMessage.class};
                return new EncodedMessageInfo(DEFAULT_INSTANCE, "", fieldInfo);
            }
            case 3:
                return new LandmarkListMessage();
            case 4:
                return new GeneratedBuilder(11, DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                // Builds the parser lazily with the same double-checked pattern, under this
                // class's lock.
                MessageParser parser = PARSER;
                if (parser == null) {
                    synchronized (LandmarkListMessage.class) {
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
                Logger2.reportUnreachable();
                return null;
        }
    }
    @Override
    public final GeneratedMessage getDefaultInstanceForType() {
        return lookupDefaultInstance();
    }

    public final MutableCopyable getLandmark() {
        // Returns the stored list itself, with no copy made here; it starts as
        // ArrayBackedList.EMPTY.
        return this.landmark_;
    }
}
