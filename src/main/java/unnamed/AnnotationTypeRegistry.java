/*
 * Registers a nested chain of repeated FieldAnnotation fields with SchemaRegistry when the class
 * first initializes, and keeps one shared instance in INSTANCE.
 */
package unnamed;

public final class AnnotationTypeRegistry implements Schema {
   public static final AnnotationTypeRegistry INSTANCE = new AnnotationTypeRegistry();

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
      // Built from the inside out: AnnotationHandler(1) becomes a repeated field, is indexed 2, is
      // wrapped again, is indexed 3, and is then wrapped a third time.
      SchemaRegistry.register(
         FieldFactory.repeatedOf(
            FieldAnnotation.class,
            SchemaRegistry.indexedRepeated(
               FieldFactory.repeatedOf(FieldAnnotation.class, SchemaRegistry.indexedRepeated(FieldFactory.repeatedOf(FieldAnnotation.class, new AnnotationHandler(1)), 2)),
               3
            )
         )
      );
   }
}
