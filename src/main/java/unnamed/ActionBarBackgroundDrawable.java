/*
 * Draws an ActionBarContainer's background by handing each draw and outline request to whichever
 * of the container's background drawables fit its current mode. It keeps no paint state of its
 * own. Every call reads the container's split and stacked flags and its drawables at that moment,
 * so a change to the container shows on the next draw without touching this object.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;

public final class ActionBarBackgroundDrawable extends Drawable {
    /**
     * The container is kept by reference and never copied, so its flags and drawables as they
     * stand at call time decide what is drawn.
     */
    public final ActionBarContainer container;

    public ActionBarBackgroundDrawable(ActionBarContainer container) {
        this.container = container;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        ActionBarContainer actionBarContainer = this.container;
        // In split mode only the split background is drawn, and a missing split background means
        // nothing is drawn at all. The normal and stacked backgrounds are never drawn in this
        // mode.
        if (actionBarContainer.mIsSplit) {
            if (actionBarContainer.mSplitBackground != null) {
                actionBarContainer.mSplitBackground.draw(canvas);
                return;
            }
            return;
        }
        if (actionBarContainer.mBackground != null) {
            actionBarContainer.mBackground.draw(canvas);
        }
        // The stacked background is drawn after the normal one, so it lands on top. It is drawn
        // only when it is set and the stacked flag is on.
        ActionBarContainer actionBarContainer2 = this.container;
        if (actionBarContainer2.mStackedBackground == null || !actionBarContainer2.mIsStacked) {
            return;
        }
        actionBarContainer2.mStackedBackground.draw(canvas);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // 0 is PixelFormat.UNKNOWN, so the drawable makes no claim about being opaque or
        // translucent.
        return 0;
    }

    @Override // android.graphics.drawable.Drawable
    public final void getOutline(Outline outline) {
        ActionBarContainer actionBarContainer = this.container;
        // The outline uses the same split rule as draw but never looks at the stacked background.
        // With no matching background the outline is left as it was passed in.
        if (actionBarContainer.mIsSplit) {
            if (actionBarContainer.mSplitBackground != null) {
                this.container.mSplitBackground.getOutline(outline);
                return;
            }
            return;
        }
        if (actionBarContainer.mBackground != null) {
            this.container.mBackground.getOutline(outline);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
