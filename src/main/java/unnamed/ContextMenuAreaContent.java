/*
 * Captures a text field's selection state, a boolean, a content lambda and an int, then forwards
 * them to one of two context menu composables when invoked with a Composer and a boxed Integer.
 * The kind field picks the target, and both targets take the same arguments in the same order. The
 * first function's result is returned unchanged.
 */
package unnamed;

import androidx.compose.foundation.text.CommonContextMenuAreaKt;
import androidx.compose.foundation.text.ContextMenu_androidKt;
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState;
import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

public final class ContextMenuAreaContent implements Function2 {
    // 0 uses the common context menu area, anything else the Android one
    public final int kind;
    public final TextFieldSelectionState chunks;
    public final Function2 snippets;
    public final boolean sulfurSummary;
    public final int iron;

    /**
     * The last argument becomes kind and the one before it the int passed on as iron. For example,
     * (state, true, content, 5, 0) uses the common menu area with 5.
     */
    public ContextMenuAreaContent(TextFieldSelectionState textFieldSelectionState, boolean sulfurSummary, Function2 snippets, int calcium, int manganese) {
        this.kind = manganese;
        this.chunks = textFieldSelectionState;
        this.sulfurSummary = sulfurSummary;
        this.snippets = snippets;
        this.iron = calcium;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Every kind except 0 takes the Android path, so 1, 2 or -1 all behave the same.
        switch (this.kind) {
            case 0:
                {
                    Composer composer = (Composer) obj;
                    int intValue = (Integer) obj2;
                    return CommonContextMenuAreaKt.d(this.chunks, this.sulfurSummary, this.snippets, this.iron, composer, intValue);
                }
            default:
                {
                    Composer composer = (Composer) obj;
                    int intValue = (Integer) obj2;
                    return ContextMenu_androidKt.a(this.chunks, this.sulfurSummary, this.snippets, this.iron, composer, intValue);
                }
        }
    }
}
