/*
 * Adapts a horizontal alignment to the spacing-alignment interface that Arrangement uses, aligning
 * zero-width content within the given size. All four branches of the variant switch make the same
 * call, so the variant does not change the result.
 */
package unnamed;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.unit.LayoutDirection;

public final class SpacingAlignment implements Arrangement.SpacingAlignmentCalculator {
    public final int variant;
    public final Alignment.Horizontal alignment;

    public SpacingAlignment(Alignment.Horizontal horizontal, int i) {
        this.variant = i;
        this.alignment = horizontal;
    }

    @Override // androidx.compose.foundation.layout.Arrangement.SpacingAlignmentCalculator
    public final int align(int i, LayoutDirection layoutDirection) {
        switch (this.variant) {
            case 0:
                Alignment.Horizontal horizontal = this.alignment;
                // Example: with a centered alignment and a size of 100, aligning width 0 gives the
                // midpoint offset of 50.
                return horizontal.align(0, i, layoutDirection);
            case 1:
                Alignment.Horizontal horizontal2 = this.alignment;
                return horizontal2.align(0, i, layoutDirection);
            case 2:
                return this.alignment.align(0, i, layoutDirection);
            default:
                return this.alignment.align(0, i, layoutDirection);
        }
    }
}
