package unnamed;

public final class ClassCastEncoder implements TypeEncoder {
    public static final ClassCastEncoder INSTANCE = new ClassCastEncoder();

    static {
        FieldChains.build(AnnotationMaps.annotate(TagAnnotation.class,
                FieldChains.tagged(AnnotationMaps.annotate(TagAnnotation.class, new TagAnnotationImpl(1)), 2)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // Any non-null value is rejected as being of the wrong type.
        if (obj == null) {
            throw null;
        }
        throw new ClassCastException();
    }
}
