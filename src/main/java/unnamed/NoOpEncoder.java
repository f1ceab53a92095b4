/*
 * Offers one shared Schema instance.
 */
package unnamed;

public final class NoOpEncoder implements Schema {

    public static final NoOpEncoder INSTANCE = new NoOpEncoder();

    @Override
    public final void encode(Object obj, Object obj2) {
        if (obj == null) {
            EncoderContext context = (EncoderContext) obj2;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        Class<TagKind> innerTag = TagKind.class;
        Class<TagKind> middleTag = TagKind.class;
        Class<TagKind> outerTag = TagKind.class;
        // When the class loads, this registers a chain of four TagKind entries: the innermost
        // holds TagKindValue 1, and each outer level wraps the one inside it after tagging it 2, 3
        // and then 4.
        SchemaRegistry.register(CodecSupport.withEntry(TagKind.class, CodecSupport.withTag(CodecSupport.withEntry(outerTag,
                CodecSupport.withTag(CodecSupport.withEntry(middleTag, CodecSupport.withTag(CodecSupport.withEntry(innerTag,
                        new TagKindValue(1)), 2)), 3)), 4)));
    }
}
