/*
 * Exposes one shared instance and, when the class loads, passes mj2.h the result of f02.n on
 * eh2.class and a new lg2(1).
 */
package unnamed;

public final class BasicSchemaRegistrar implements r51 {
   public static final BasicSchemaRegistrar INSTANCE = new BasicSchemaRegistrar();

   static {
      mj2.h(f02.n(eh2.class, new lg2(1)));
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
