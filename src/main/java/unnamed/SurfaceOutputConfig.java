/*
 * Supplies q50 with a format and a size, and through f returns an ev0 derived from whichever
 * source the chosen constructor stored.
 */
package unnamed;

import android.util.Size;
import android.view.Surface;

/**
 * Output surface backed either by a Surface (kind 0) or by an au1 source (kind 1).
 */
public final class SurfaceOutputConfig extends q50 {
   public final int kind;
   public final Object source;

   public SurfaceOutputConfig(au1 sourceHolder, Size size) {
      // The au1 form passes format 34 to q50 for every instance.
      super(34, size);
      this.kind = 1;
      this.source = sourceHolder;
   }

   public SurfaceOutputConfig(Surface surface, Size size, int format) {
      super(format, size);
      this.kind = 0;
      this.source = surface;
   }

   @Override
   public final ev0 f() {
      int kind = this.kind;
      Object source = this.source;
      // Any kind other than 0 casts source to au1 and returns its f field.
      switch (kind) {
         case 0:
            return bo.c((Surface) source);
         default:
            return ((au1) source).f;
      }
   }
}
