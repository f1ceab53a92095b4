/*
 * Annotation type with one int value; ReflectionRegistrar5 passes its class to
 * FieldFactory.withFieldAnnotation.
 */
package unnamed;

public @interface FieldAnnotation {
    int value();
}
