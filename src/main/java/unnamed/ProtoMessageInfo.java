/*
 * Holds the containing type's default instance, a message and extension info for one extension,
 * all fixed at construction.
 */
package unnamed;

public final class ProtoMessageInfo {
   public final ExtensionInfo extension;
   public final GeneratedMessage message;
   public final MessageLite defaultInstance;

   public ProtoMessageInfo(MessageLite containingTypeDefaultInstance, GeneratedMessage defaultMessage, GeneratedMessage descriptor, ExtensionInfo extension) {
      // A null containing type is rejected: Logger2.fail gets the message before the constructor
      // throws. The message field takes the third argument.
      if (containingTypeDefaultInstance != null) {
         FieldKind kind = WireKind.GROUP;
         this.defaultInstance = containingTypeDefaultInstance;
         this.message = descriptor;
         this.extension = extension;
      } else {
         Logger2.fail("Null containingTypeDefaultInstance");
         throw null;
      }
   }
}
