/*
 * Captures the arguments of one of seven material or lazy-list composables and replays them when
 * invoke receives a Composer and an int. The kind field picks the target. The shared slots
 * modifier, first to seventh and third hold that target's arguments under different types for each
 * kind, so what each constructor stores must line up with the casts in the matching case. changed
 * and defaults go along unchanged on every call, next to the Composer and int given at invoke
 * time. A wrong type in a slot only shows up as a ClassCastException when invoke runs, not when
 * the object is built.
 */
package unnamed;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.foundation.gestures.FlingBehavior;
import androidx.compose.foundation.interaction.MutableInteractionSource;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.foundation.lazy.LazyDslKt;
import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.material3.CardColors;
import androidx.compose.material3.CardElevation;
import androidx.compose.material3.CardKt;
import androidx.compose.material3.CheckboxColors;
import androidx.compose.material3.CheckboxKt;
import androidx.compose.material3.DatePickerColors;
import androidx.compose.material3.DatePickerFormatter;
import androidx.compose.material3.DatePickerKt;
import androidx.compose.material3.DatePickerState;
import androidx.compose.material3.DateRangePickerKt;
import androidx.compose.material3.DateRangePickerState;
import androidx.compose.material3.IconButtonColors;
import androidx.compose.material3.IconButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.focus.FocusRequester;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.graphics.drawscope.Stroke;
import androidx.compose.ui.state.ToggleableState;

import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposableSlot implements Function2 {
    /**
     * Selects the case in invoke: 0 card, 1 checkbox, 2 date picker, 3 date range picker, 4 icon
     * button, 5 vertical lazy list, and any other value a horizontal lazy list.
     */
    public final int kind;
    public final Modifier modifier;
    public final Object first;
    public final Object second;
    /**
     * The only boolean slot: the enabled flag for the card, checkbox, pickers and icon button, and
     * for the lazy lists the boolean passed right after the padding values.
     */
    public final boolean third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;
    public final Object seventh;
    /**
     * Fixed at construction and forwarded as given on every call, together with the int that
     * arrives at invoke time.
     */
    public final int changed;
    public final int defaults;

    /**
     * Checkbox-only constructor with kind fixed at 1. State goes into second and onClick into
     * first, colors into seventh and the interaction source into sixth, which matches the casts in
     * case 1 rather than the parameter order.
     */
    public ComposableSlot(ToggleableState state, Function0 onClick, Stroke checkStroke, Stroke outlineStroke, Modifier modifier, boolean enabled, CheckboxColors colors, MutableInteractionSource interactionSource, int changed, int defaults) {
        this.kind = 1;
        this.second = state;
        this.first = onClick;
        this.fourth = checkStroke;
        this.fifth = outlineStroke;
        this.modifier = modifier;
        this.third = enabled;
        this.seventh = colors;
        this.sixth = interactionSource;
        this.changed = changed;
        this.defaults = defaults;
    }

    /**
     * Lazy-list constructor. For kind 5, obj must be a vertical arrangement and obj2 a horizontal
     * alignment; for any other kind it is a horizontal arrangement and a vertical alignment.
     */
    public ComposableSlot(Modifier modifier, LazyListState lazyListState, PaddingValues paddingValues, boolean z, Object obj, Object obj2, FlingBehavior flingBehavior, Function1 content, int changed, int defaults, int i) {
        this.kind = i;
        this.modifier = modifier;
        this.first = lazyListState;
        this.second = paddingValues;
        this.third = z;
        this.fourth = obj;
        this.fifth = obj2;
        this.sixth = flingBehavior;
        this.seventh = content;
        this.changed = changed;
        this.defaults = defaults;
    }

    /**
     * Serves kind 0 with card colors and elevation in obj and obj2 and a three-argument content
     * lambda. It also serves kind 4 with icon button colors, a border and a two-argument content
     * lambda.
     */
    public ComposableSlot(Function0 function0, Modifier modifier, boolean enabled, Shape shape, Object obj, Object obj2, MutableInteractionSource mutableInteractionSource, Function function, int changed, int defaults, int i) {
        this.kind = i;
        this.first = function0;
        this.modifier = modifier;
        this.third = enabled;
        this.second = shape;
        this.fourth = obj;
        this.fifth = obj2;
        this.sixth = mutableInteractionSource;
        this.seventh = function;
        this.changed = changed;
        this.defaults = defaults;
    }

    /**
     * state is typed Object so one constructor can serve kind 2 with a DatePickerState and kind 3
     * with a DateRangePickerState. Both kinds use the same slots for the formatter, colors, the
     * two slot lambdas and the focus requester.
     */
    public ComposableSlot(Object state, Modifier modifier, DatePickerFormatter datePickerFormatter, DatePickerColors colors, Function2 function2, Function2 function22, boolean enabled, FocusRequester focusRequester, int changed, int defaults, int i) {
        this.kind = i;
        this.first = state;
        this.modifier = modifier;
        this.second = datePickerFormatter;
        this.fourth = colors;
        this.fifth = function2;
        this.sixth = function22;
        this.third = enabled;
        this.seventh = focusRequester;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object obj, Object changing) {
        switch (this.kind) {
            case 0:
                {
                    // The card uses the same slot layout as case 4: first, second, fourth, fifth,
                    // sixth and seventh, with third as its enabled flag.
                    Function0 onClick = (Function0) this.first;
                    Shape shape = (Shape) this.second;
                    CardColors colors = (CardColors) this.fourth;
                    CardElevation elevation = (CardElevation) this.fifth;
                    MutableInteractionSource interactionSource = (MutableInteractionSource) this.sixth;
                    Function3 content = (Function3) this.seventh;
                    Composer composer = (Composer) obj;
                    int intValue = (Integer) changing;
                    return CardKt.f(onClick, modifier, third, shape, colors, elevation, interactionSource, content, changed, defaults, composer, intValue);
                }
            case 1:
                {
                    ToggleableState state = (ToggleableState) this.second;
                    Function0 onClick = (Function0) this.first;
                    Stroke stroke = (Stroke) this.fourth;
                    Stroke stroke1 = (Stroke) this.fifth;
                    CheckboxColors colors = (CheckboxColors) this.seventh;
                    MutableInteractionSource interactionSource = (MutableInteractionSource) this.sixth;
                    Composer composer = (Composer) obj;
                    int intValue = (Integer) changing;
                    // The checkbox call puts state before onClick and both strokes before modifier
                    // and enabled, so its argument order differs from the card and icon button
                    // calls.
                    return CheckboxKt.c(state, onClick, stroke, stroke1, modifier, third, colors, interactionSource, changed, defaults, composer, intValue);
                }
            case 2:
                {
                    DatePickerState state = (DatePickerState) this.first;
                    DatePickerFormatter formatter = (DatePickerFormatter) this.second;
                    DatePickerColors colors = (DatePickerColors) this.fourth;
                    Function2 firstSlot = (Function2) this.fifth;
                    Function2 secondSlot = (Function2) this.sixth;
                    FocusRequester focusRequester = (FocusRequester) this.seventh;
                    Composer composer = (Composer) obj;
                    int intValue = (Integer) changing;
                    return DatePickerKt.D(state, modifier, formatter, colors, firstSlot, secondSlot, third, focusRequester, changed, defaults, composer, intValue);
                }
            case 3:
                {
                    DateRangePickerState state = (DateRangePickerState) this.first;
                    DatePickerFormatter formatter = (DatePickerFormatter) this.second;
                    DatePickerColors colors = (DatePickerColors) this.fourth;
                    Function2 firstSlot = (Function2) this.fifth;
                    Function2 secondSlot = (Function2) this.sixth;
                    FocusRequester focusRequester = (FocusRequester) this.seventh;
                    Composer composer = (Composer) obj;
                    int intValue = (Integer) changing;
                    return DateRangePickerKt.e(state, modifier, formatter, colors, firstSlot, secondSlot, third, focusRequester, changed, defaults, composer, intValue);
                }
            case 4:
                {
                    Function0 onClick = (Function0) this.first;
                    Shape shape = (Shape) this.second;
                    IconButtonColors colors = (IconButtonColors) this.fourth;
                    BorderStroke border = (BorderStroke) this.fifth;
                    MutableInteractionSource interactionSource = (MutableInteractionSource) this.sixth;
                    Function2 content = (Function2) this.seventh;
                    Composer composer = (Composer) obj;
                    int intValue = (Integer) changing;
                    return IconButtonKt.s(onClick, modifier, third, shape, colors, border, interactionSource, content, changed, defaults, composer, intValue);
                }
            case 5:
                {
                    LazyListState state = (LazyListState) this.first;
                    PaddingValues values = (PaddingValues) this.second;
                    Arrangement.Vertical vertical = (Arrangement.Vertical) this.fourth;
                    Alignment.Horizontal horizontal = (Alignment.Horizontal) this.fifth;
                    FlingBehavior flingBehavior = (FlingBehavior) this.sixth;
                    Function1 content = (Function1) this.seventh;
                    Composer composer = (Composer) obj;
                    int intValue = (Integer) changing;
                    // The lazy-list calls take the modifier first, ahead of the list state, unlike
                    // the other cases.
                    return LazyDslKt.d(modifier, state, values, third, vertical, horizontal, flingBehavior, content, changed, defaults, composer, intValue);
                }
            default:
                {
                    LazyListState state = (LazyListState) this.first;
                    PaddingValues values = (PaddingValues) this.second;
                    Arrangement.Horizontal horizontal = (Arrangement.Horizontal) this.fourth;
                    Alignment.Vertical vertical = (Alignment.Vertical) this.fifth;
                    FlingBehavior flingBehavior = (FlingBehavior) this.sixth;
                    Function1 content = (Function1) this.seventh;
                    Composer composer = (Composer) obj;
                    int intValue = (Integer) changing;
                    // Takes the same arguments as case 5, with the arrangement and alignment axes
                    // swapped.
                    return LazyDslKt.a(modifier, state, values, third, horizontal, vertical, flingBehavior, content, changed, defaults, composer, intValue);
                }
        }
    }
}
