/*
 * Registers one nested chain of FieldType constructor bindings while the class initializes, and
 * exposes a single shared INSTANCE as a Schema. Because the registration sits in the static
 * initializer, it runs once per class load.
 */
package unnamed;

public final class ClassBindingRegistrar implements Schema {
  public static final ClassBindingRegistrar INSTANCE = new ClassBindingRegistrar();

  static {
    // The chain is built from the inside out: ConstructorBinder(1) is bound to FieldType, then
    // wrapConstructor adds 2, 3, 4 and 5 in turn, each followed by another bindConstructor. The
    // result is five bindings around four wraps.
    ProblemSeverity.register(
        SpannableUtils.bindConstructor(
            FieldType.class,
            SpannableUtils.wrapConstructor(
                SpannableUtils.bindConstructor(
                    FieldType.class,
                    SpannableUtils.wrapConstructor(
                        SpannableUtils.bindConstructor(
                            FieldType.class,
                            SpannableUtils.wrapConstructor(
                                SpannableUtils.bindConstructor(
                                    FieldType.class,
                                    SpannableUtils.wrapConstructor(
                                        SpannableUtils.bindConstructor(FieldType.class, new ConstructorBinder(1)),
                                        2)),
                                3)),
                        4)),
                5)));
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
