/*
 * Packages a TimePickerKt composable call, with the picker state, modifier, colors and three ints,
 * as a two-argument function of Composer and change mask. The two constructors take their
 * arguments in different orders and set kind 0 or 1. Both kinds forward the same fields in the
 * same order, to v for kind 0 or to p for kind 1.
 */
package unnamed;

import androidx.compose.material3.TimePickerColors;
import androidx.compose.material3.TimePickerKt;
import androidx.compose.material3.TimePickerState;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function2;

public final class TimePickerComposeAdapter implements Function2 {
    public final int kind;
    public final TimePickerState state;
    public final Modifier modifier;
    public final TimePickerColors colors;
    public final int firstValue;
    public final int secondValue;
    public final int thirdValue;

    public TimePickerComposeAdapter(TimePickerState timePickerState, Modifier modifier, TimePickerColors timePickerColors, int i, int i2, int i3) {
        this.kind = 1;
        this.state = timePickerState;
        this.modifier = modifier;
        this.colors = timePickerColors;
        this.firstValue = i;
        this.secondValue = i2;
        this.thirdValue = i3;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.kind) {
            case 0:
                return TimePickerKt.v(this.state, this.modifier, this.colors, this.firstValue, this.secondValue, this.thirdValue, (Composer) composer, (Integer) changed);
            default:
                return TimePickerKt.p(this.state, this.modifier, this.colors, this.firstValue, this.secondValue, this.thirdValue, (Composer) composer, (Integer) changed);
        }
    }

    /**
     * The argument order differs from the other constructor. For example, (modifier, 1, state, 2,
     * colors, 3) later calls v(state, modifier, colors, 1, 2, 3, composer, changed).
     */
    public TimePickerComposeAdapter(Modifier modifier, int i, TimePickerState timePickerState, int i2, TimePickerColors timePickerColors, int i3) {
        this.kind = 0;
        this.modifier = modifier;
        this.firstValue = i;
        this.state = timePickerState;
        this.secondValue = i2;
        this.colors = timePickerColors;
        this.thirdValue = i3;
    }
}
