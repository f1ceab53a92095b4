/*
 * Adapts two different Compose callbacks to the three-argument Kotlin Function3 interface, chosen
 * by a variant fixed in the constructor. Variant 1 renders a personal calibration list item from a
 * stored record, unit system and divider flag. Variant 0 forwards a measure call, together with
 * two int states, to the dropdown menu box helper. The fields are typed Object so that both
 * variants can share them, and invoke casts them back.
 */
package unnamed;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.ExposedDropdownMenuKt$ExposedDropdownMenuBox$scope$1$1;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.ui.layout.Measurable;
import androidx.compose.ui.layout.MeasureScope;
import androidx.compose.ui.unit.Constraints;

import com.melrotor.android.domain.UnitSystem;
import com.melrotor.android.scan.calibration.PersonalCalibrationRecord;
import com.melrotor.android.ui.screens.ScreensKt;

import kotlin.jvm.functions.Function3;

public final class CalibrationContentLambda implements Function3 {
    /**
     * 0 selects the measure branch and 1 the list-item branch; any value other than 0 also reaches
     * the list-item branch.
     */
    public final int variant;
    public final Object record;
    public final boolean showDivider;
    public final Object unitSystem;

    /**
     * Sets variant 1, so invoke casts record to PersonalCalibrationRecord and unitSystem to
     * UnitSystem.
     */
    public CalibrationContentLambda(PersonalCalibrationRecord personalCalibrationRecord, UnitSystem unitSystem, boolean z) {
        this.variant = 1;
        this.record = personalCalibrationRecord;
        this.unitSystem = unitSystem;
        this.showDivider = z;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.variant) {
            case 0:
                // Arguments arrive as measure scope, measurable and constraints, while record and
                // unitSystem hold the two MutableIntState values.
                return ExposedDropdownMenuKt$ExposedDropdownMenuBox$scope$1$1.h(this.showDivider, (MutableIntState) this.record, (MutableIntState) this.unitSystem, (MeasureScope) obj, (Measurable) obj2, (Constraints) obj3);
            default:
                // The third argument is a boxed Integer that gets unboxed here, so it must not be
                // null.
                return ScreensKt.profileCalibrationItem((PersonalCalibrationRecord) this.record, (UnitSystem) this.unitSystem, this.showDivider, (LazyItemScope) obj, (Composer) obj2, ((Integer) obj3).intValue());
        }
    }

    /**
     * Sets variant 0 and reuses the record and unitSystem slots for the two int states.
     */
    public CalibrationContentLambda(boolean z, MutableIntState mutableIntState, MutableIntState mutableIntState2) {
        this.variant = 0;
        this.showDivider = z;
        this.record = mutableIntState;
        this.unitSystem = mutableIntState2;
    }
}
