/*
 * Registers one nested chain of LinkedTarget bindings when the class initializes, and exposes a
 * single shared INSTANCE as a Schema.
 */
package unnamed;

public final class LinkedBindingRegistrar implements Schema {
  public static final LinkedBindingRegistrar INSTANCE = new LinkedBindingRegistrar();

  static {
    // The chain is built from the inside out: LinkedBinder(1) is bound to LinkedTarget, then
    // wrapLinked adds 2, 3 and 4, each followed by another bindLinked. The result is four bindings
    // around three wraps.
    ProblemSeverity.register(
        SpannableUtils.bindLinked(LinkedTarget.class,
            ProblemSeverity.wrapLinked(
                SpannableUtils.bindLinked(LinkedTarget.class,
                    ProblemSeverity.wrapLinked(
                        SpannableUtils.bindLinked(LinkedTarget.class,
                            ProblemSeverity.wrapLinked(
                                SpannableUtils.bindLinked(LinkedTarget.class, new LinkedBinder(1)),
                                2)),
                        3)),
                4)));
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
