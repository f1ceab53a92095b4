/*
 * Singleton Schema whose class initialization registers one chain. FieldTagImpl(1) is wrapped six
 * times by FieldFactory.withFieldTag. Between the wrappings, SchemaRegistry.withFieldTagIndex
 * applies indices 2 through 6, innermost first.
 */
package unnamed;

public final class ReflectionRegistrar2 implements Schema {
    public static final ReflectionRegistrar2 INSTANCE;

    static {
        ReflectionRegistrar2 reflectionRegistrar2 = new ReflectionRegistrar2();
        INSTANCE = reflectionRegistrar2;
        SchemaRegistry.register(FieldFactory.withFieldTag(FieldTag.class, SchemaRegistry.withFieldTagIndex(FieldFactory.withFieldTag(FieldTag.class, SchemaRegistry.withFieldTagIndex(FieldFactory.withFieldTag(FieldTag.class, SchemaRegistry.withFieldTagIndex(FieldFactory.withFieldTag(FieldTag.class, SchemaRegistry.withFieldTagIndex(FieldFactory.withFieldTag(FieldTag.class, SchemaRegistry.withFieldTagIndex(FieldFactory.withFieldTag(FieldTag.class, new FieldTagImpl(1)), 2)), 3)), 4)), 5)), 6)));
    }

    /**
     * Never returns normally: a null value throws NullPointerException after output is cast to
     * SchemaContext, and any other value throws ClassCastException.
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
