package unnamed;

import android.content.Context;

public final class ResourceIdResolver implements ResourceLookup {
   public final int id;

   public ResourceIdResolver(int id, ResourceProvider provider) {
      this.id = id;
   }

   @Override
   public int findIdentifier(Context context, String template, boolean quoted) {
      return 0;
   }

   @Override
   public int getIdentifier(Context context, String name) {
      return this.id;
   }

   public ResourceIdResolver(int id) {
      this.id = id;
   }
}
