/*
 * A lite message type with three string fields, a detail message and a bit field, whose single
 * dispatch method answers operations chosen by number. The class initializer creates the default
 * instance and registers it with LiteMessage. dispatch then hands that instance to the layout, to
 * the wrapper and to any caller asking for the default.
 */
package unnamed;

public final class GeneratedLiteMessage extends LiteMessage {
  private static final GeneratedLiteMessage DEFAULT_INSTANCE;

  /**
   * Starts at 2; operation 1 returns the current value, and the default branch overwrites it with
   * 1 or 0.
   */
  private byte memoizedIsInitialized = (byte) 2;

  private int bitField0;

  private String title = "";

  private String subtitle = "";

  private String note = "";

  private DetailMessage detail;

  static {
    DEFAULT_INSTANCE = new GeneratedLiteMessage();
    LiteMessage.registerDefaultInstance(GeneratedLiteMessage.class, DEFAULT_INSTANCE);
  }

  @Override
  public final Object dispatch(int operation, LiteMessage other) {
    // Operation 3 gives a MessageLayout over the default instance, 4 a new empty message, 5 a
    // Wrapper around the default and 6 the default itself. Any other number, such as 0 or 2,
    // stores 1 when other is non-null and 0 when it is null, then returns null.
    switch (operation) {
      case 1:
        {
          return memoizedIsInitialized;
        }
      case 3:
        {
          Object[] objects = new Object[] {
            "",
            "",
            "",
            "",
            "",
          };
          String newInfo = "";
          MessageLayout messageInfo = new MessageLayout(DEFAULT_INSTANCE, newInfo, objects);
          return messageInfo;
        }
      case 4:
        {
          GeneratedLiteMessage newMessage = new GeneratedLiteMessage();
          return newMessage;
        }
      case 5:
        {
          Wrapper builder = new Wrapper(DEFAULT_INSTANCE);
          return builder;
        }
      case 6:
        {
          return DEFAULT_INSTANCE;
        }
      default:
        {
          memoizedIsInitialized = (other != null ? (byte) 1 : (byte) 0);
          return null;
        }
    }
  }
}
