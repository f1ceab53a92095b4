/*
 * Builds two FieldType bindings around a ConstructorBinder created with 1, joined by one nest call
 * with 2, and registers the outer one with SchemaRegistry.
 */
package unnamed;

public final class SingleTypeRegistrarB implements Schema {
    public static final SingleTypeRegistrarB INSTANCE = new SingleTypeRegistrarB();

    // Registers the nested type chain once, when the class is loaded.
    static {
        SchemaRegistry.register(FieldFactory.bindType(FieldType.class, FieldFactory.nest(FieldFactory.bindType(FieldType.class, new ConstructorBinder(1)), 2)));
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
