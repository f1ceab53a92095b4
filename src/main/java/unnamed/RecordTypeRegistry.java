/*
 * Registers a seven-level RecordMessage schema with SchemaRegistry when the class initializes.
 * INSTANCE is the one shared instance, and reading it starts that initialization, with INSTANCE
 * assigned before the static block runs.
 */
package unnamed;

public final class RecordTypeRegistry implements Schema {
   public static final RecordTypeRegistry INSTANCE = new RecordTypeRegistry();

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
      // Read from the inside out: messageOf wraps RecordHandler(1), and each
      // SchemaRegistry.indexed call tags the layer it wraps with 2, then 3, up to 7. Each tagged
      // layer is wrapped by another messageOf, so the outermost index is 7. Adding a level means
      // one more messageOf and indexed pair, taking index 8.
      SchemaRegistry.register(
         FieldFactory.messageOf(
            RecordMessage.class,
            SchemaRegistry.indexed(
               FieldFactory.messageOf(
                  RecordMessage.class,
                  SchemaRegistry.indexed(
                     FieldFactory.messageOf(
                        RecordMessage.class,
                        SchemaRegistry.indexed(
                           FieldFactory.messageOf(
                              RecordMessage.class,
                              SchemaRegistry.indexed(
                                 FieldFactory.messageOf(
                                    RecordMessage.class,
                                    SchemaRegistry.indexed(
                                       FieldFactory.messageOf(
                                          RecordMessage.class, SchemaRegistry.indexed(FieldFactory.messageOf(RecordMessage.class, new RecordHandler(1)), 2)
                                       ),
                                       3
                                    )
                                 ),
                                 4
                              )
                           ),
                           5
                        )
                     ),
                     6
                  )
               ),
               7
            )
         )
      );
   }
}
