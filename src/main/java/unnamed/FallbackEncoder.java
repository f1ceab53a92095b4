/*
 * Its static initializer builds nested tagged field chains with tags one to six. Its encoder
 * accepts no value: null input throws NullPointerException and anything else throws
 * ClassCastException.
 */
package unnamed;

public final class FallbackEncoder implements TypeEncoder {
    public static final FallbackEncoder INSTANCE = new FallbackEncoder();

    static {
        // Each annotate and tagged pair wraps the chain before it, so tag 1 ends up innermost and
        // tag 6 outermost.
        FieldChains.build(AnnotationMaps.annotate(TagAnnotation.class,
                FieldChains.tagged(AnnotationMaps.annotate(TagAnnotation.class,
                FieldChains.tagged(AnnotationMaps.annotate(TagAnnotation.class,
                FieldChains.tagged(AnnotationMaps.annotate(TagAnnotation.class,
                FieldChains.tagged(AnnotationMaps.annotate(TagAnnotation.class,
                FieldChains.tagged(AnnotationMaps.annotate(TagAnnotation.class, new TagAnnotationImpl(1)), 2)), 3)), 4)), 5)), 6)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // Any non-null value is rejected as being of the wrong type.
        if (obj == null) {
            // throw null raises a NullPointerException.
            throw null;
        }
        throw new ClassCastException();
    }
}
