/*
 * Message type whose default instance is handed to nj3.e when the class loads. j dispatches on a
 * one-based operation code and returns one of: the byte 1, a qq3 over the default instance and an
 * object array, a new empty message, a pp2 for the default instance, or the default instance
 * itself.
 */
package unnamed;

public final class ProtoConfigMessage extends nj3 {
   private static final ProtoConfigMessage DEFAULT_INSTANCE = new ProtoConfigMessage();
   private int codeInt;
   private int offsetInt;
   private int stateInt;
   private boolean visibleFlag;
   private boolean enabledFlag;
   private int sizeInt;
   private int countInt;
   private jk3 entries = rj3.w;

   static {
      nj3.e(ProtoConfigMessage.class, DEFAULT_INSTANCE);
   }

   // Operation codes are one-based; unknown codes yield null
   @Override
   public final Object j(int methodId, nj3 argument) {
      // Code 2 lands on case 1, which has no branch, so it also returns null.
      switch (methodId - 1) {
         case 0:
            return (byte) 1;
         case 2:
            Object[] objects = {"", "", "", vp2.d, "", "", "", "", vp2.c, "", vp2.b};
            ProtoConfigMessage defaultInstance = DEFAULT_INSTANCE;
            return new qq3(defaultInstance, "", objects);
         case 3:
            return new ProtoConfigMessage();
         case 4:
            return new pp2(DEFAULT_INSTANCE);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            return null;
      }
   }
}
