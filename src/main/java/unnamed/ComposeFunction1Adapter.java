/*
 * Adapts a single-argument call to one of thirty static Compose or WorkManager functions, chosen
 * by the kind fixed at construction. Each invoke casts the argument to the type that its target
 * takes and returns that function's result unchanged. Passing an argument of another type throws
 * ClassCastException at the cast.
 */
package unnamed;

import androidx.compose.foundation.gestures.TargetedFlingBehaviorKt;
import androidx.compose.foundation.text.TextFieldKeyInput;
import androidx.compose.foundation.text.TextFieldKeyInputKt;
import androidx.compose.foundation.text.TextFieldScrollerPosition;
import androidx.compose.foundation.text.TextLinkScope;
import androidx.compose.foundation.text.input.internal.TextFieldKeyEventHandler;
import androidx.compose.foundation.text.input.internal.selection.SelectionMovementDeletionContext;
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState;
import androidx.compose.foundation.text.selection.TextFieldPreparedSelection;
import androidx.compose.foundation.text.selection.TextFieldSelectionManager;
import androidx.compose.material3.TabIndicatorOffsetNode;
import androidx.compose.material3.TextKt;
import androidx.compose.material3.TimePickerKt;
import androidx.compose.material3.TimePickerStateImpl;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.layout.Placeable;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;
import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.TextLayoutResult;
import androidx.compose.ui.text.input.TextFieldValue;
import androidx.work.impl.model.SystemIdInfoDao_Impl;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ComposeFunction1Adapter implements Function1 {
    /**
     * Picks the target function. Because it is final, an instance always routes to the same
     * function.
     */
    public final int kind;

    public ComposeFunction1Adapter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                return SystemIdInfoDao_Impl.c((DaoCallContinuation) value);
            case 1:
                return TabIndicatorOffsetNode.a((Placeable.PlacementScope) value);
            case 2:
                // The argument must be a boxed Float; for example, a Double here fails at the
                // cast.
                return TargetedFlingBehaviorKt.a((Float) value);
            case 3:
                return TextFieldKeyEventHandler.b((SelectionMovementDeletionContext) value);
            case 4:
                return TextFieldKeyEventHandler.a((SelectionMovementDeletionContext) value);
            case 5:
                // Kinds 5 to 12 all take a TextFieldPreparedSelection and differ only in which
                // TextFieldKeyInput function they call.
                return TextFieldKeyInput.a((TextFieldPreparedSelection) value);
            case 6:
                return TextFieldKeyInput.j((TextFieldPreparedSelection) value);
            case 7:
                return TextFieldKeyInput.f((TextFieldPreparedSelection) value);
            case 8:
                return TextFieldKeyInput.e((TextFieldPreparedSelection) value);
            case 9:
                return TextFieldKeyInput.b((TextFieldPreparedSelection) value);
            case 10:
                return TextFieldKeyInput.c((TextFieldPreparedSelection) value);
            case 11:
                return TextFieldKeyInput.i((TextFieldPreparedSelection) value);
            case 12:
                return TextFieldKeyInput.h((TextFieldPreparedSelection) value);
            case 13:
                // Kinds 13, 14 and 16 take a TextFieldValue but send it to three different
                // classes.
                return TextFieldKeyInput.d((TextFieldValue) value);
            case 14:
                return TextFieldKeyInputKt.b((TextFieldValue) value);
            case 15:
                return TextFieldScrollerPosition.b((List) value);
            case 16:
                return TextFieldSelectionManager.a((TextFieldValue) value);
            case 17:
                return TextFieldSelectionState.d((Rect) value);
            case 18:
                // Only this kind passes the argument through without a cast.
                return TextFieldValue.b(value);
            case 19:
                // Kinds 19 to 22 each forward a TextLayoutResult to a different TextKt function.
                return TextKt.l((TextLayoutResult) value);
            case 20:
                return TextKt.m((TextLayoutResult) value);
            case 21:
                return TextKt.h((TextLayoutResult) value);
            case 22:
                return TextKt.e((TextLayoutResult) value);
            case 23:
                return TextLinkScope.i((AnnotatedString.Range) value);
            case 24:
                // Kinds 24 to 28 all take a SemanticsPropertyReceiver; 24 goes to TextLinkScope
                // and the others to TimePickerKt.
                return TextLinkScope.a((SemanticsPropertyReceiver) value);
            case 25:
                return TimePickerKt.a((SemanticsPropertyReceiver) value);
            case 26:
                return TimePickerKt.y((SemanticsPropertyReceiver) value);
            case 27:
                return TimePickerKt.l((SemanticsPropertyReceiver) value);
            case 28:
                return TimePickerKt.L((SemanticsPropertyReceiver) value);
            default:
                return ((TimePickerStateImpl.Companion) null).b((List) value);
        }
    }
}
