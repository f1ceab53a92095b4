/*
 * Registers a five-level FieldType schema with SchemaRegistry when the class initializes, and
 * keeps one shared instance in INSTANCE.
 */
package unnamed;

public final class FieldTypeRegistry implements Schema {
   public static final FieldTypeRegistry INSTANCE = new FieldTypeRegistry();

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
      // Read from the inside out: fieldOf wraps ConstructorBinder(1), and each
      // FieldFactory.withIndex call tags the layer it wraps with 2, 3, 4 and then 5, so the
      // outermost index is 5. A new level needs one more fieldOf and withIndex pair.
      SchemaRegistry.register(
         FieldFactory.fieldOf(
            FieldType.class,
            FieldFactory.withIndex(
               FieldFactory.fieldOf(
                  FieldType.class,
                  FieldFactory.withIndex(
                     FieldFactory.fieldOf(
                        FieldType.class,
                        FieldFactory.withIndex(
                           FieldFactory.fieldOf(FieldType.class, FieldFactory.withIndex(FieldFactory.fieldOf(FieldType.class, new ConstructorBinder(1)), 2)),
                           3
                        )
                     ),
                     4
                  )
               ),
               5
            )
         )
      );
   }
}
