/*
 * Builds a chain of five NestedFieldType bindings around a NestedConstructorBinder created with 1
 * and registers it with SchemaRegistry. INSTANCE is the single shared instance.
 */
package unnamed;

public final class NestedTypeRegistrar implements Schema {
    public static final NestedTypeRegistrar INSTANCE = new NestedTypeRegistrar();

    // Registers the nested type chain once, when the class is loaded.
    static {
        // The innermost binding is built first. Each nestNestedType call then wraps the previous
        // binding with the numbers 2, 3, 4 and 5 in turn, so the value registered is the outermost
        // binding, made after the nest with 5.
        SchemaRegistry.register(FieldFactory.bindNestedType(NestedFieldType.class, SchemaRegistry.nestNestedType(FieldFactory.bindNestedType(NestedFieldType.class, SchemaRegistry.nestNestedType(FieldFactory.bindNestedType(NestedFieldType.class, SchemaRegistry.nestNestedType(FieldFactory.bindNestedType(NestedFieldType.class, SchemaRegistry.nestNestedType(FieldFactory.bindNestedType(NestedFieldType.class, new NestedConstructorBinder(1)), 2)), 3)), 4)), 5)));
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
