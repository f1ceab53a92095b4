/*
 * Singleton Schema whose class initialization registers, once, FieldMarkerImpl(1) wrapped twice by
 * withFieldMarker around index 2.
 */
package unnamed;

public final class ReflectionRegistrar implements Schema {
    public static final ReflectionRegistrar INSTANCE;

    static {
        ReflectionRegistrar reflectionRegistrar = new ReflectionRegistrar();
        INSTANCE = reflectionRegistrar;
        SchemaRegistry.register(FieldFactory.withFieldMarker(FieldMarker.class, SchemaRegistry.withFieldMarkerIndex(FieldFactory.withFieldMarker(FieldMarker.class, new FieldMarkerImpl(1)), 2)));
    }

    /**
     * Always throws: NullPointerException for a null value once output casts to SchemaContext,
     * otherwise ClassCastException.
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
