/*
 * Protobuf-lite message whose dynamicMethod dispatcher supplies the default instance, a new
 * instance, a builder wrapper, message info and a lazily created parser. getSubMessage reads its
 * one nested field.
 */
package unnamed;

public final class LiteMessage extends MlkitProtoMessage {
  private int bitField0_;
  private static final LiteMessage DEFAULT_INSTANCE;
  private static volatile MlkitProtoParser PARSER;
  private NestedOptions subMessage_;
  private ExtraOptions unknownFields;

  static {
    LiteMessage defaultInstance = new LiteMessage();
    DEFAULT_INSTANCE = defaultInstance;
    registerDefaultInstance(LiteMessage.class, defaultInstance);
  }

  public static MlkitProtoParser parser() {
    // Code 7 becomes case 6 after the shift by one in dynamicMethod, and that case returns the
    // shared parser.
    return (MlkitProtoParser) DEFAULT_INSTANCE.dynamicMethod(7, null);
  }

  @Override
  public final Object dynamicMethod(int methodToInvoke, MlkitProtoMessage argument) {
    switch (methodToInvoke - 1) {
      case 0:
        return Byte.valueOf((byte) 1);
      case 4:
        return new Wrapper(DEFAULT_INSTANCE);
      case 6: {
        MlkitProtoParser parser = PARSER;
        // Double-checked locking: PARSER is volatile, so a parser built under the lock is fully
        // visible to the unlocked read, and at most one is ever created.
        if (parser == null) {
          synchronized (LiteMessage.class) {
            parser = PARSER;
            if (parser == null) {
              parser = new MlkitDefaultParser(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
      }
      case 2:
        Object[] objectArray = new Object[] {"", "", ""};
        return new MlkitMessageInfo(DEFAULT_INSTANCE, "", objectArray);
      case 3:
        return new LiteMessage();
      case 5:
        return DEFAULT_INSTANCE;
      case 1:
    }
    return null;
  }

  public final NestedOptions getSubMessage() {
    // Never returns null; an unset field yields NestedOptions' default instance.
    return subMessage_ == null ? NestedOptions.getDefaultInstance() : subMessage_;
  }
}
