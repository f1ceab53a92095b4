/*
 * Registers a map-shaped EntryMessage schema with SchemaRegistry when the class initializes, and
 * keeps the one shared instance in INSTANCE.
 */
package unnamed;

public final class EntryTypeRegistry implements Schema {
   public static final EntryTypeRegistry INSTANCE = new EntryTypeRegistry();

   @Override
   public final void validate(Object instance, Object metadata) {
      if (instance == null) {
         MessageSchema schema = (MessageSchema)metadata;
         throw null;
      } else {
         throw new ClassCastException();
      }
   }

   static {
      // EntryHandler(1) is wrapped as a map, indexed 2, and then wrapped as a map again.
      SchemaRegistry.register(FieldFactory.mapOf(EntryMessage.class, SchemaRegistry.indexedMap(FieldFactory.mapOf(EntryMessage.class, new EntryHandler(1)), 2)));
   }
}
