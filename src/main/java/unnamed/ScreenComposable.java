/*
 * Binds a UnitSystem into a Function2 of composer and int. kind picks which of five composables
 * receives the units, the composer and the int. Any kind outside 0 to 3, such as 4 or 9, goes to
 * OnboardingUnitSystemPicker.
 */
package unnamed;

import com.melrotor.android.ui.screens.CameraScanScreenKt;
import com.melrotor.android.ui.screens.EditProfileScreenKt;
import com.melrotor.android.ui.screens.PersonalCalibrationStatusCardKt;
import com.melrotor.android.ui.screens.ScreensKt;

public final class ScreenComposable implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final com.melrotor.android.domain.UnitSystem units;

    /**
     * kind is not range-checked here; only the values 0 to 3 have their own branches.
     */
    public ScreenComposable(com.melrotor.android.domain.UnitSystem units, int kind) {
        this.kind = kind;
        this.units = units;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        int kind = this.kind;
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) arg1;
        // The second argument must be a non-null Integer, since it is unboxed here before any
        // branch runs.
        int intValue = ((Integer) arg2).intValue();
        com.melrotor.android.domain.UnitSystem units = this.units;
        switch (kind) {
            case 0:
                return CameraScanScreenKt.weightFieldLabel(units, composer, intValue);
            case 1:
                return EditProfileScreenKt.unitSystemLabel(units, composer, intValue);
            case 2:
                return PersonalCalibrationStatusCardKt.tapeMeasurementUnitLabel(units, composer, intValue);
            case 3:
                return ScreensKt.startingWeightLabel(units, composer, intValue);
            default:
                return ScreensKt.OnboardingUnitSystemPicker(units, composer, intValue);
        }
    }
}
