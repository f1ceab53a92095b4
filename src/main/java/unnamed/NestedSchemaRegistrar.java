/*
 * Exposes one shared instance. When the class loads, it pairs lg2(1) with eh2.class through f02.n,
 * wraps that through mj2.g with 2 and then with 3, and hands the outermost result to mj2.h.
 */
package unnamed;

public final class NestedSchemaRegistrar implements r51 {
   public static final NestedSchemaRegistrar INSTANCE = new NestedSchemaRegistrar();

   // Registers the binding wrapped in three nested levels
   static {
      Class<eh2> inner = eh2.class;
      Class<eh2> middle = eh2.class;
      mj2.h(f02.n(eh2.class, mj2.g(f02.n(middle, mj2.g(f02.n(inner, new lg2(1)), 2)), 3)));
   }

   @Override
   public final void a(Object target, Object schema) {
      if (target == null) {
         s51 schemaValue = (s51) schema;
         throw null;
      }
      throw new ClassCastException();
   }
}
