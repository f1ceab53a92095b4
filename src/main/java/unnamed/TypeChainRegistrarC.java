/*
 * Builds a chain of three FieldAnnotation bindings around an AnnotationBinder created with 1 and
 * registers it with SchemaRegistry. INSTANCE is the single shared instance.
 */
package unnamed;

public final class TypeChainRegistrarC implements Schema {
    public static final TypeChainRegistrarC INSTANCE = new TypeChainRegistrarC();

    // Registers the nested annotation chain once, when the class is loaded.
    static {
        // nestAnnotation calls with 2 and then 3 wrap successive bindings, and the outermost
        // binding is the one registered.
        SchemaRegistry.register(FieldFactory.bindAnnotation(FieldAnnotation.class, SchemaRegistry.nestAnnotation(FieldFactory.bindAnnotation(FieldAnnotation.class, SchemaRegistry.nestAnnotation(FieldFactory.bindAnnotation(FieldAnnotation.class, new AnnotationBinder(1)), 2)), 3)));
    }

    @Override
    public final void accept(Object store, Object value) {
        if (store == null) {
            SchemaValue schemaValue = (SchemaValue) value;
            throw null;
        }
        throw new ClassCastException();
    }
}
