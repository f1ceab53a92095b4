/*
 * A semantics callback that takes the receiver it is invoked with. It passes that receiver,
 * together with its captured enabled flag, RangeSliderState and range, to SliderKt.h when kind is
 * 0 and to SliderKt.f otherwise.
 */
package unnamed;

import androidx.compose.material3.SliderKt;

public final class RangeSliderSemantics implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final androidx.compose.material3.RangeSliderState state;
    public final kotlin.ranges.ClosedFloatingPointRange range;
    public final boolean enabled;

    /**
     * Any kind other than 0 selects SliderKt.f.
     */
    public RangeSliderSemantics(boolean enabled, androidx.compose.material3.RangeSliderState state, kotlin.ranges.ClosedFloatingPointRange range, int kind) {
        this.kind = kind;
        this.enabled = enabled;
        this.state = state;
        this.range = range;
    }

    @Override
    public final Object invoke(Object arg1) {
        int kind = this.kind;
        kotlin.ranges.ClosedFloatingPointRange range = this.range;
        androidx.compose.material3.RangeSliderState state = this.state;
        boolean enabled = this.enabled;
        // The argument must be a SemanticsPropertyReceiver, or this cast throws
        // ClassCastException.
        androidx.compose.ui.semantics.SemanticsPropertyReceiver semantics = (androidx.compose.ui.semantics.SemanticsPropertyReceiver)arg1;
        switch (kind) {
            case 0:
                return SliderKt.h(enabled, state, range, semantics);
            default:
                return SliderKt.f(enabled, state, range, semantics);
        }
    }
}
