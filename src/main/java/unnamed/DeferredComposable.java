/*
 * Captures the arguments of one of two composable calls so the call can run later as a
 * three-argument function. Each constructor fixes kind and stores its six arguments in shared
 * Object fields. invoke casts the fields back according to kind, forwards them together with the
 * three arguments supplied at call time, and returns whatever the target returns.
 */
package unnamed;

import androidx.compose.foundation.contextmenu.ContextMenuColors;
import androidx.compose.foundation.contextmenu.ContextMenuScope;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.ImageBitmap;

import com.melrotor.android.ui.screens.VisionPreviewCardKt;
import com.melrotor.android.vision.ScanVisionPreview;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class DeferredComposable implements Function3 {
  /**
   * Set to 0 by the context-menu constructor and 1 by the vision preview constructor; invoke sends
   * every nonzero value to the second target.
   */
  public final int kind;

  /**
   * The fields are typed Object because the two argument sets differ: items, for example, holds a
   * ContextMenuScope for kind 0 and a List for kind 1.
   */
  public final Object primary;

  public final boolean enabled;

  public final Object items;

  public final Object bitmap;

  public final Object preview;

  public final Object secondaryPreview;

  public DeferredComposable(
      Function2 primary,
      ContextMenuScope items,
      Modifier bitmap,
      boolean enabled,
      Function3 preview,
      Function0 secondaryPreview) {
    this.kind = 0;
    this.primary = primary;
    // For this kind, items holds the scope, bitmap the modifier and preview a Function3, and
    // invoke casts them back from the same slots.
    this.items = items;
    this.bitmap = bitmap;
    this.enabled = enabled;
    this.preview = preview;
    this.secondaryPreview = secondaryPreview;
  }

  @Override
  public Object invoke(Object p1, Object p2, Object p3) {
    // p2 is always the Composer and p3 an Integer, while p1 is ContextMenuColors for kind 0 and
    // ColumnScope otherwise; any mismatched type throws ClassCastException.
    switch (this.kind) {
      case 0:
        return ContextMenuScope.a(
            (Function2) this.primary,
            (ContextMenuScope) this.items,
            (Modifier) this.bitmap,
            this.enabled,
            (Function3) this.preview,
            (Function0) this.secondaryPreview,
            (ContextMenuColors) p1,
            (Composer) p2,
            (Integer) p3);
      default:
        return VisionPreviewCardKt.visionPreviewCardContent(
            (String) this.primary,
            this.enabled,
            (List) this.items,
            (ImageBitmap) this.bitmap,
            (ScanVisionPreview) this.preview,
            (ScanVisionPreview) this.secondaryPreview,
            (ColumnScope) p1,
            (Composer) p2,
            (Integer) p3);
    }
  }

  public DeferredComposable(
      String primary,
      boolean enabled,
      List items,
      ImageBitmap bitmap,
      ScanVisionPreview preview,
      ScanVisionPreview secondaryPreview) {
    this.kind = 1;
    this.primary = primary;
    this.enabled = enabled;
    this.items = items;
    this.bitmap = bitmap;
    this.preview = preview;
    this.secondaryPreview = secondaryPreview;
  }
}
