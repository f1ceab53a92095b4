/*
 * Stores every argument of a Material 3 segmented button in a Compose two-argument function, so
 * the button can be invoked again with a fresh Composer and change mask. classId picks the row
 * kind. A non-zero value casts the stored scope to the multi-choice row scope and the click
 * handler to a one-argument callback for SegmentedButtonKt.a. Zero casts them to the single-choice
 * row scope and a no-argument callback for SegmentedButtonKt.f. The other stored values pass
 * through unchanged.
 */
package unnamed;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.MultiChoiceSegmentedButtonRowScope;
import androidx.compose.material3.SegmentedButtonColors;
import androidx.compose.material3.SegmentedButtonKt;
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SegmentedButtonLambda implements Function2 {
    // 0 selects the single-choice button, any other value the multi-choice one
    public final int classId;
    public final RowScope $rowScope;
    public final boolean $selected;
    /**
     * The field is typed as the generic Function so that one field can hold either callback shape;
     * each branch of invoke casts it to the shape it needs.
     */
    public final Function $onClick;
    public final Shape $shape;
    public final Modifier $modifier;
    public final boolean $enabled;
    public final SegmentedButtonColors $colors;
    public final BorderStroke $border;
    public final MutableInteractionSource $interactionSource;
    public final Function2 $icon;
    public final Function2 $label;
    public final int $changed;
    public final int $changed1;
    public final int $changed2;

    /**
     * classId comes last. The three change masks are stored as given and are forwarded in the same
     * order, ahead of the Composer.
     */
    public SegmentedButtonLambda(RowScope rowScope, boolean selected, Function onClick, Shape shape, Modifier modifier, boolean enabled, SegmentedButtonColors colors, BorderStroke border, MutableInteractionSource interactionSource, Function2 icon, Function2 label, int changed, int changed1, int changed2, int classId) {
        this.classId = classId;
        this.$rowScope = rowScope;
        this.$selected = selected;
        this.$onClick = onClick;
        this.$shape = shape;
        this.$modifier = modifier;
        this.$enabled = enabled;
        this.$colors = colors;
        this.$border = border;
        this.$interactionSource = interactionSource;
        this.$icon = icon;
        this.$label = label;
        this.$changed = changed;
        this.$changed1 = changed1;
        this.$changed2 = changed2;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // The stored scope and callback must match classId. A single-choice scope paired with a
        // non-zero classId fails the cast with ClassCastException.
        if (this.classId != 0) {
            MultiChoiceSegmentedButtonRowScope rowScope = (MultiChoiceSegmentedButtonRowScope)this.$rowScope;
            Function1 onCheckedChange = (Function1)this.$onClick;
            // Only the Composer and the boxed change mask come from the caller; every other
            // argument is a captured field.
            return SegmentedButtonKt.a(rowScope, this.$selected, onCheckedChange, this.$shape, this.$modifier, this.$enabled, this.$colors, this.$border, this.$interactionSource, this.$icon, this.$label, this.$changed, this.$changed1, this.$changed2, (Composer)composer, (Integer)changed);
        }
        SingleChoiceSegmentedButtonRowScope rowScope = (SingleChoiceSegmentedButtonRowScope)this.$rowScope;
        Function0 onClick = (Function0)this.$onClick;
        // A Function1 stored under classId 0 would fail here, because this branch expects a
        // no-argument callback.
        return SegmentedButtonKt.f(rowScope, this.$selected, onClick, this.$shape, this.$modifier, this.$enabled, this.$colors, this.$border, this.$interactionSource, this.$icon, this.$label, this.$changed, this.$changed1, this.$changed2, (Composer)composer, (Integer)changed);
    }
}
