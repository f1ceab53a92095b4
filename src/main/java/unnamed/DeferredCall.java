/*
 * Packages one of two fixed five-argument calls as a Runnable, so the call happens only when run()
 * is invoked. The constructor used sets kind. The TextStyle overload sets 0, and run() then calls
 * BasicText_androidKt.b. The Tracer overload sets 1, and run() then calls OperationKt.a. Fields
 * are typed Object and cast back in run(). Those casts match because each constructor fills
 * exactly the slots its branch reads.
 */
package unnamed;

import androidx.compose.foundation.text.BasicText_androidKt;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.LayoutDirection;
import androidx.lifecycle.MutableLiveData;
import androidx.work.OperationKt;
import androidx.work.Tracer;

import kotlin.jvm.functions.Function0;

public final class DeferredCall implements Runnable {
    /**
     * 0 or 1, fixed by the constructor; any value other than 0 takes the OperationKt.a branch.
     */
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final String label;
    public final Object tertiary;
    public final Object quaternary;

    public DeferredCall(TextStyle primary, LayoutDirection secondary, String label, Density tertiary, FontFamily.Resolver quaternary) {
        this.kind = 0;
        this.primary = primary;
        this.secondary = secondary;
        this.label = label;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object quaternary = this.quaternary;
        Object tertiary = this.tertiary;
        Object secondary = this.secondary;
        String label = this.label;
        Object primary = this.primary;
        switch (kind) {
            case 0:
                BasicText_androidKt.b((TextStyle) primary, (LayoutDirection) secondary, label, (Density) tertiary, (FontFamily.Resolver) quaternary);
                break;
            default:
                // These casts hold only for objects built by the Tracer constructor.
                OperationKt.a((Tracer) primary, label, (Function0) secondary, (MutableLiveData) tertiary, (FutureCompleter) quaternary);
                break;
        }
    }

    public DeferredCall(Tracer primary, String label, Function0 secondary, MutableLiveData tertiary, FutureCompleter quaternary) {
        this.kind = 1;
        this.primary = primary;
        this.label = label;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }
}
