/*
 * When the class loads, pairs a new w82(1) with l92.class through f02.k, wraps that through f02.q
 * with 2 and again with f02.k, and registers the result through mj2.h.
 */
package unnamed;

public final class SingleTypeSchemaRegistrar implements r51 {
   public static final SingleTypeSchemaRegistrar INSTANCE = new SingleTypeSchemaRegistrar();

   static {
      Class<l92> inner = l92.class;
      mj2.h(f02.k(l92.class, f02.q(f02.k(inner, new w82(1)), 2)));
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
