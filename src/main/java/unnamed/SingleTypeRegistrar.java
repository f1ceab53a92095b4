/*
 * Builds a chain of four FieldType bindings around a ConstructorBinder created with 1 and
 * registers it with SchemaRegistry. INSTANCE is the single shared instance.
 */
package unnamed;

public final class SingleTypeRegistrar implements Schema {
    public static final SingleTypeRegistrar INSTANCE = new SingleTypeRegistrar();

    // Registers the nested type chain once, when the class is loaded.
    static {
        // Built from the inside out: nest calls with 2, 3 and 4 wrap successive bindings, and the
        // outermost binding is the one registered.
        SchemaRegistry.register(FieldFactory.bindType(FieldType.class, FieldFactory.nest(FieldFactory.bindType(FieldType.class, FieldFactory.nest(FieldFactory.bindType(FieldType.class, FieldFactory.nest(FieldFactory.bindType(FieldType.class, new ConstructorBinder(1)), 2)), 3)), 4)));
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
