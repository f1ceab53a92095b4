/*
 * Exposes one shared instance. Loading the class registers a single nested value through mj2.h.
 */
package unnamed;

public final class TypeSchemaRegistrar implements r51 {
   public static final TypeSchemaRegistrar INSTANCE = new TypeSchemaRegistrar();

   // Registers the type binding wrapped in six nested levels
   static {
      Class<l92> first = l92.class;
      Class<l92> second = l92.class;
      Class<l92> third = l92.class;
      Class<l92> fourth = l92.class;
      Class<l92> fifth = l92.class;
      // Built from the inside out. Each f02.q adds the next number from 2 to 6 around the previous
      // f02.k, and those f02.k calls use first through fifth in turn, with l92.class outermost.
      mj2.h(f02.k(l92.class,
            f02.q(f02.k(fifth,
            f02.q(f02.k(fourth, f02.q(f02.k(third, f02.q(f02.k(second, f02.q(f02.k(first, new w82(1)), 2)), 3)), 4)), 5)), 6)));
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
