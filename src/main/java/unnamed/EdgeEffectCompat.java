/*
 * Reads and applies EdgeEffect pull distances on all Android versions. From API 31 it uses the
 * platform methods. On earlier versions getDistance reports 0, and onPullDistance calls onPull and
 * returns the requested distance unchanged.
 */
package unnamed;

import android.os.Build;
import android.widget.EdgeEffect;

public abstract class EdgeEffectCompat {
    public static float getDistance(EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return edgeEffect.getDistance();
        }
        return 0.0f;
    }

    public static float onPullDistance(EdgeEffect edgeEffect, float distance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return edgeEffect.onPullDistance(distance, displacement);
        }
        edgeEffect.onPull(distance, displacement);
        return distance;
    }
}
