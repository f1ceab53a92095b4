/*
 * Returns a fixed id set at construction: getIdentifier ignores its context and name, and
 * findIdentifier returns 0 for any input.
 */
package unnamed;

import android.content.Context;

public final class ResourceIdResolver {
   public final int id;

   public ResourceIdResolver(int id, Object provider) {
      this.id = id;
   }

   public int findIdentifier(Context context, String template, boolean quoted) {
      return 0;
   }

   public int getIdentifier(Context context, String name) {
      return this.id;
   }

   public ResourceIdResolver(int id) {
      this.id = id;
   }
}
