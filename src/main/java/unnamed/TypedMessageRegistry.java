/*
 * Registers a two-level chain of NestedMessage typed field descriptors when the class loads:
 * IdentityTypedConverter(1) wrapped with index 2. validate throws NullPointerException for a null
 * obj and ClassCastException otherwise.
 */
package unnamed;

public final class TypedMessageRegistry implements Schema {
    public static final TypedMessageRegistry instance = new TypedMessageRegistry();

    static {
        SchemaRegistry.register(FieldFactory.typedField(NestedMessage.class, SchemaRegistry.wrapTyped(FieldFactory.typedField(NestedMessage.class, new IdentityTypedConverter(1)), 2)));
    }

    @Override
    public final void validate(Object obj, Object schema) {
        if (obj == null) {
            MessageSchema messageSchema = (MessageSchema) schema;
            throw null;
        }
        throw new ClassCastException();
    }
}
