package unnamed;

public @interface ProtoField {
    IntEncoding intEncoding() default IntEncoding.DEFAULT;

    int tag();
}
