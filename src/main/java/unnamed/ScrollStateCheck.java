/*
 * Wraps one of two scroll-state checks on a text field's scroller position as a Function0 that
 * returns a Boolean. Kind 0 calls function b of the wrapped scrollable state class, and any other
 * kind calls function a. The position is fixed at construction, so each invoke checks its current
 * state.
 */
package unnamed;

import androidx.compose.foundation.text.TextFieldScrollKt$textFieldScrollable$2$wrappedScrollableState$1$1;
import androidx.compose.foundation.text.TextFieldScrollerPosition;

import kotlin.jvm.functions.Function0;

public final class ScrollStateCheck implements Function0 {
    public final int kind;
    public final TextFieldScrollerPosition position;

    public ScrollStateCheck(TextFieldScrollerPosition textFieldScrollerPosition, int kind) {
        this.kind = kind;
        this.position = textFieldScrollerPosition;
    }

    @Override
    public final Object invoke() {
        boolean result;
        switch (this.kind) {
            case 0:
                result = TextFieldScrollKt$textFieldScrollable$2$wrappedScrollableState$1$1.b(this.position);
                break;
            default:
                result = TextFieldScrollKt$textFieldScrollable$2$wrappedScrollableState$1$1.a(this.position);
                break;
        }
        // Boxes the result, because Function0 must return an Object.
        return Boolean.valueOf(result);
    }
}
