/*
 * Annotation that carries a single integer tag number, read through tag().
 */
package unnamed;

public @interface ProtoField {
    int tag();
}
