/*
 * Singleton Schema whose class initialization registers FieldTypeImpl(1) wrapped three times by
 * withFieldType. Between wrappings, FieldFactory.withFieldTypeIndex adds index 2, then 3.
 */
package unnamed;

public final class ReflectionRegistrar4 implements Schema {
    public static final ReflectionRegistrar4 INSTANCE;

    static {
        ReflectionRegistrar4 reflectionRegistrar4 = new ReflectionRegistrar4();
        INSTANCE = reflectionRegistrar4;
        SchemaRegistry.register(FieldFactory.withFieldType(FieldType.class, FieldFactory.withFieldTypeIndex(FieldFactory.withFieldType(FieldType.class, FieldFactory.withFieldTypeIndex(FieldFactory.withFieldType(FieldType.class, new FieldTypeImpl(1)), 2)), 3)));
    }

    /**
     * Always throws: a null value gives NullPointerException, anything else ClassCastException.
     */
    @Override
    public final void validate(Object value, Object output) {
        if (value == null) {
            SchemaContext context = (SchemaContext) output;
            throw null;
        }
        throw new ClassCastException();
    }
}
