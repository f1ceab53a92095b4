/*
 * Registers a four-level chain of NestedMessage typed field descriptors when the class loads, with
 * wrap indices 2, 3 and 4 around IdentityTypedConverter(1). Like the other registries, validate
 * never returns normally: a null obj throws NullPointerException and any other obj throws
 * ClassCastException.
 */
package unnamed;

public final class NestedTypedMessageRegistry2 implements Schema {
    public static final NestedTypedMessageRegistry2 instance = new NestedTypedMessageRegistry2();

    static {
        SchemaRegistry.register(FieldFactory.typedField(NestedMessage.class, SchemaRegistry.wrapTyped(FieldFactory.typedField(NestedMessage.class, SchemaRegistry.wrapTyped(FieldFactory.typedField(NestedMessage.class, SchemaRegistry.wrapTyped(FieldFactory.typedField(NestedMessage.class, new IdentityTypedConverter(1)), 2)), 3)), 4)));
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
