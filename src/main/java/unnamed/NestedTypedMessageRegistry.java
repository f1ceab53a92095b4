/*
 * Registers a three-level chain of NestedMessage typed field descriptors when the class loads,
 * with wrap indices 2 and 3 around IdentityTypedConverter(1). validate always throws:
 * NullPointerException for a null obj and ClassCastException otherwise.
 */
package unnamed;

public final class NestedTypedMessageRegistry implements Schema {
    public static final NestedTypedMessageRegistry instance = new NestedTypedMessageRegistry();

    static {
        SchemaRegistry.register(FieldFactory.typedField(NestedMessage.class, SchemaRegistry.wrapTyped(FieldFactory.typedField(NestedMessage.class, SchemaRegistry.wrapTyped(FieldFactory.typedField(NestedMessage.class, new IdentityTypedConverter(1)), 2)), 3)));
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
