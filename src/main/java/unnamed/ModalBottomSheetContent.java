/*
 * Captures every argument of a modal bottom sheet composable and replays them when invoked with a
 * Composer and a boxed Integer. The kind field chooses between two target functions whose
 * parameter lists differ in one slot. textStyle is passed as a Function2 to the common sheet for
 * kind 0, and as WindowInsets to the Android sheet for any other kind. The cast happens only at
 * invoke time, so the creator must pass a value whose type matches the kind, or invoke throws
 * ClassCastException. All other fields go to both targets in the same order.
 */
package unnamed;

import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.material3.ModalBottomSheetKt;
import androidx.compose.material3.ModalBottomSheetProperties;
import androidx.compose.material3.ModalBottomSheet_androidKt;
import androidx.compose.material3.SheetState;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ModalBottomSheetContent implements Function2 {
    // 0 uses the common sheet, anything else the Android sheet with window insets
    public final int kind;
    public final SheetState coordinates;
    public final Function0 rememberedItemProvider;
    public final Function2 repeatCount;
    public final float sheetWidth;
    public final int thickness;
    /**
     * Typed Object because it holds a Function2 or a WindowInsets depending on kind.
     */
    public final Object textStyle;
    public final Function3 paneProvider;
    public final long iron;
    public final int plankton;
    public final ModalBottomSheetProperties scrimColorProvider;
    public final long sulfurSummary;
    public final float tonalElevation;
    public final Shape sheetState;
    public final long minorStrongLowGrade;
    public final Modifier majorMetalMesozoic;
    public final int rowStyle;

    /**
     * The constructor takes 17 parameters and kind is the last one. The three ints just before it
     * are forwarded unchanged by both branches.
     */
    public ModalBottomSheetContent(final Function0 rememberedItemProvider, final Modifier majorMetalMesozoic, final SheetState coordinates, final float sheetWidth, final Shape sheetState, final long minorStrongLowGrade, final long iron, final float tonalElevation, final long sulfurSummary, final Function2 repeatCount, final Object textStyle, final ModalBottomSheetProperties scrimColorProvider, final Function3 paneProvider, final int plankton, final int rowStyle, final int thickness, final int kind) {
        this.kind = kind;
        this.rememberedItemProvider = rememberedItemProvider;
        this.majorMetalMesozoic = majorMetalMesozoic;
        this.coordinates = coordinates;
        this.sheetWidth = sheetWidth;
        this.sheetState = sheetState;
        this.minorStrongLowGrade = minorStrongLowGrade;
        this.iron = iron;
        this.tonalElevation = tonalElevation;
        this.sulfurSummary = sulfurSummary;
        this.repeatCount = repeatCount;
        this.textStyle = textStyle;
        this.scrimColorProvider = scrimColorProvider;
        this.paneProvider = paneProvider;
        this.plankton = plankton;
        this.rowStyle = rowStyle;
        this.thickness = thickness;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(final Object o, final Object o2) {
        switch (this.kind) {
            case 0: {
                // The second argument is unboxed here, so a null Integer throws
                // NullPointerException before the sheet is called.
                return ModalBottomSheetKt.f(this.rememberedItemProvider, this.majorMetalMesozoic, this.coordinates, this.sheetWidth, this.sheetState, this.minorStrongLowGrade, this.iron, this.tonalElevation, this.sulfurSummary, this.repeatCount, (Function2)this.textStyle, this.scrimColorProvider, this.paneProvider, this.plankton, this.rowStyle, this.thickness, (Composer)o, (Integer)o2);
            }
            default: {
                // Copying each field into a local leaves the values unchanged. The argument order
                // matches the kind 0 call, and only the type of textStyle differs.
                final Function0 rememberedItemProvider = this.rememberedItemProvider;
                final Modifier majorMetalMesozoic = this.majorMetalMesozoic;
                final SheetState coordinates = this.coordinates;
                final float sheetWidth = this.sheetWidth;
                final Shape sheetState = this.sheetState;
                final long minorStrongLowGrade = this.minorStrongLowGrade;
                final long iron = this.iron;
                final float tonalElevation = this.tonalElevation;
                final long sulfurSummary = this.sulfurSummary;
                final Function2 repeatCount = this.repeatCount;
                final WindowInsets textStyle = (WindowInsets)this.textStyle;
                final ModalBottomSheetProperties scrimColorProvider = this.scrimColorProvider;
                final Function3 paneProvider = this.paneProvider;
                final int plankton = this.plankton;
                final int rowStyle = this.rowStyle;
                final int thickness = this.thickness;
                final Composer composer = (Composer)o;
                final int intValue = (Integer)o2;
                // n is thickness under another name, passed in the same slot as in the kind 0
                // call.
                final int n = thickness;
                return ModalBottomSheet_androidKt.b(rememberedItemProvider, majorMetalMesozoic, coordinates, sheetWidth, sheetState, minorStrongLowGrade, iron, tonalElevation, sulfurSummary, repeatCount, textStyle, scrimColorProvider, paneProvider, plankton, rowStyle, n, composer, intValue);
            }
        }
    }
}
