package unnamed;

public final class BcEncoder implements TypeEncoder {
    public static final BcEncoder INSTANCE = new BcEncoder();

    static {
        FieldChains.build(AnnotationMaps.annotateAlt(AltTagAnnotation.class,
                FieldChains.taggedAlt(AnnotationMaps.annotateAlt(AltTagAnnotation.class, new AltTagAnnotationImpl(1)), 2)));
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
