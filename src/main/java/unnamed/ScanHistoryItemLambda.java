/*
 * Adapts two scan history composables to Kotlin's three-argument function type, so Compose can
 * call them as lazy list item content or as column content. Both paths pass the same captured
 * list, expanded-state holder, selection-mode flag and selected-id holder. With these go the
 * scope, the Composer and the change mask supplied by the caller, and classId chooses which
 * ScanHistoryScreenKt function receives them all.
 */
package unnamed;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import com.melrotor.android.ui.screens.ScanHistoryScreenKt;

import java.util.List;

import kotlin.jvm.functions.Function3;

public final class ScanHistoryItemLambda implements Function3 {
    // 0 renders a lazy list item, any other value renders column content
    public final int classId;
    public final List $visibleScans;
    public final MutableState $expandedStates$delegate;
    public final boolean $selectionMode$inlined;
    public final MutableState $selectedIds$delegate;

    /**
     * The last argument becomes classId. The other values are captured as given and are never
     * reassigned.
     */
    public ScanHistoryItemLambda(List list, MutableState mutableState, boolean z, MutableState mutableState2, int i) {
        this.classId = i;
        this.$visibleScans = list;
        this.$expandedStates$delegate = mutableState;
        this.$selectionMode$inlined = z;
        this.$selectedIds$delegate = mutableState2;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object scopeArg, Object composerArg, Object changedArg) {
        if (this.classId == 0) {
            LazyItemScope itemScope = (LazyItemScope) scopeArg;
            Composer composer = (Composer) composerArg;
            // The change mask arrives boxed, and unboxing a null argument would throw
            // NullPointerException before any content runs.
            int changed = (Integer) changedArg;
            return ScanHistoryScreenKt.scanListItemContent(this.$visibleScans, this.$expandedStates$delegate, this.$selectionMode$inlined, this.$selectedIds$delegate, itemScope, composer, changed);
        }
        // Any non-zero classId reaches this path, so the scope must then be a ColumnScope or the
        // cast fails.
        ColumnScope columnScope = (ColumnScope) scopeArg;
        Composer composer = (Composer) composerArg;
        int changed = (Integer) changedArg;
        return ScanHistoryScreenKt.scanColumnContent(this.$visibleScans, this.$expandedStates$delegate, this.$selectionMode$inlined, this.$selectedIds$delegate, columnScope, composer, changed);
    }
}
