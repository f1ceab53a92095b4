package unnamed;

public @interface FieldAnnotation {
    EncodingMode mode() default EncodingMode.DEFAULT;

    int value();
}
