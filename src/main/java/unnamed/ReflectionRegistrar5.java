/*
 * Singleton Schema whose class initialization runs once and registers a single chain.
 * FieldAnnotationImpl(1) is wrapped seven times by FieldFactory.withFieldAnnotation. Between the
 * wrappings, SchemaRegistry.withFieldAnnotationIndex inserts indices 2 through 7, innermost first.
 */
package unnamed;

public final class ReflectionRegistrar5 implements Schema {
    public static final ReflectionRegistrar5 INSTANCE;

    static {
        ReflectionRegistrar5 reflectionRegistrar5 = new ReflectionRegistrar5();
        INSTANCE = reflectionRegistrar5;
        SchemaRegistry.register(FieldFactory.withFieldAnnotation(FieldAnnotation.class, SchemaRegistry.withFieldAnnotationIndex(FieldFactory.withFieldAnnotation(FieldAnnotation.class, SchemaRegistry.withFieldAnnotationIndex(FieldFactory.withFieldAnnotation(FieldAnnotation.class, SchemaRegistry.withFieldAnnotationIndex(FieldFactory.withFieldAnnotation(FieldAnnotation.class, SchemaRegistry.withFieldAnnotationIndex(FieldFactory.withFieldAnnotation(FieldAnnotation.class, SchemaRegistry.withFieldAnnotationIndex(FieldFactory.withFieldAnnotation(FieldAnnotation.class, SchemaRegistry.withFieldAnnotationIndex(FieldFactory.withFieldAnnotation(FieldAnnotation.class, new FieldAnnotationImpl(1)), 2)), 3)), 4)), 5)), 6)), 7)));
    }

    /**
     * Never returns normally. A null value casts output to SchemaContext and then throws
     * NullPointerException, so an output that is not a SchemaContext throws ClassCastException
     * instead. A non-null value always throws ClassCastException.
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
