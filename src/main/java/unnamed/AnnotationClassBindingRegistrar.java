/*
 * Registers one nested chain of FieldAnnotation field bindings when the class initializes, and
 * exposes a single shared INSTANCE as a Schema.
 */
package unnamed;

public final class AnnotationClassBindingRegistrar implements Schema {
  public static final AnnotationClassBindingRegistrar INSTANCE = new AnnotationClassBindingRegistrar();

  static {
    // The chain is built from the inside out: FieldBinder(1) is bound to FieldAnnotation, wrapped
    // with 2, bound again, wrapped with 3 and bound a third time before register receives the
    // result.
    ProblemSeverity.register(
        SpannableUtils.bindField(
            FieldAnnotation.class,
            ProblemSeverity.wrapField(
                SpannableUtils.bindField(
                    FieldAnnotation.class,
                    ProblemSeverity.wrapField(
                        SpannableUtils.bindField(
                            FieldAnnotation.class, new FieldBinder(1)),
                        2)),
                3)));
  }

  @Override
  public void accept(Object destination, Object builder) {
    // Always throws: a null destination fails after the builder type check.
    if (destination == null) {
      SchemaSink sink = (SchemaSink) builder;
      throw null;
    }
    // A non-null destination throws here without the builder being examined.
    throw new ClassCastException();
  }
}
