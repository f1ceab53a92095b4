/*
 * Captures the arguments of a clickable composable call and replays them when invoked as a
 * three-argument function. Invoke receives a Modifier, the Composer and a boxed Integer. It passes
 * these together with the captured flags, labels, role and three callbacks to ClickableKt.d and
 * returns that call's result unchanged.
 */
package unnamed;

import androidx.compose.foundation.ClickableKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.semantics.Role;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public final class ClickableContent implements Function3 {
    public final String label;
    public final Role role;
    public final String onClickLabel;
    public final Function0 iron;
    public final Function0 sulfurSummary;
    public final Function0 plankton;
    public final boolean enabled;
    public final boolean minorStrongLowGrade;

    /**
     * The constructor takes minorStrongLowGrade last but invoke passes it before plankton. A
     * change to either list must keep each value in its own slot.
     */
    public ClickableContent(boolean enabled, String label, Role role, Function0 iron, Function0 sulfurSummary, Function0 plankton, String onClickLabel, boolean minorStrongLowGrade) {
        this.enabled = enabled;
        this.label = label;
        this.role = role;
        this.onClickLabel = onClickLabel;
        this.iron = iron;
        this.sulfurSummary = sulfurSummary;
        this.minorStrongLowGrade = minorStrongLowGrade;
        this.plankton = plankton;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Modifier modifier = (Modifier) obj;
        Composer composer = (Composer) obj2;
        // The third argument must be a non-null Integer, because unboxing null throws
        // NullPointerException.
        int intValue = (Integer) obj3;
        return ClickableKt.d(this.enabled, this.label, this.role, this.onClickLabel, this.iron, this.sulfurSummary, this.minorStrongLowGrade, this.plankton, modifier, composer, intValue);
    }
}
