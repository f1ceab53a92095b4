/*
 * Registers a seven-level chain of BaseMessage field descriptors when the class loads. The
 * innermost level uses IdentityFieldConverter(1), and each outer level is wrapped with the next
 * index, from 2 to 7. validate never returns normally.
 */
package unnamed;

public final class MessageTypeRegistry implements Schema {
    public static final MessageTypeRegistry instance = new MessageTypeRegistry();

    static {
        SchemaRegistry.register(FieldFactory.field(BaseMessage.class,
                SchemaRegistry.wrap(FieldFactory.field(BaseMessage.class,
                SchemaRegistry.wrap(FieldFactory.field(BaseMessage.class,
                SchemaRegistry.wrap(FieldFactory.field(BaseMessage.class,
                SchemaRegistry.wrap(FieldFactory.field(BaseMessage.class,
                SchemaRegistry.wrap(FieldFactory.field(BaseMessage.class,
                SchemaRegistry.wrap(FieldFactory.field(BaseMessage.class, new IdentityFieldConverter(1)), 2)), 3)), 4)), 5)), 6)), 7)));
    }

    @Override
    public final void validate(Object obj, Object schema) {
        // A null obj first casts schema, which throws ClassCastException if schema is not a
        // MessageSchema. Otherwise throw null raises NullPointerException. Any non-null obj gets
        // ClassCastException.
        if (obj == null) {
            MessageSchema messageSchema = (MessageSchema) schema;
            throw null;
        }
        throw new ClassCastException();
    }
}
