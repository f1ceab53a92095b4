/*
 * Singleton Schema that, on class initialization, registers FieldTagImpl(1) wrapped once by
 * FieldFactory.withFieldTag, with no index step.
 */
package unnamed;

public final class ReflectionRegistrar3 implements Schema {
    public static final ReflectionRegistrar3 INSTANCE;

    static {
        ReflectionRegistrar3 reflectionRegistrar3 = new ReflectionRegistrar3();
        INSTANCE = reflectionRegistrar3;
        SchemaRegistry.register(FieldFactory.withFieldTag(FieldTag.class, new FieldTagImpl(1)));
    }

    /**
     * Always throws: NullPointerException for a null value, otherwise ClassCastException.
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
