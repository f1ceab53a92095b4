/*
 * Deferred no-argument action that hands a stored callback and measurement to one of two screen
 * functions, chosen by kind.
 */
package unnamed;

import com.melrotor.android.scan.verification.VerifiedMeasurement;
import com.melrotor.android.ui.screens.PersonalCalibrationStatusCardKt;
import com.melrotor.android.ui.screens.ScreensKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class MeasurementAction implements Function0 {

    public final int kind;
    public final Function1 function;
    public final VerifiedMeasurement measurement;

    public MeasurementAction(Function1 function, VerifiedMeasurement measurement, int kind) {
        this.kind = kind;
        this.function = function;
        this.measurement = measurement;
    }

    @Override
    public final Object invoke() {
        // Kind 0 goes to PersonalCalibrationStatusCardKt.reportMeasurementSelected; any other
        // kind, such as 1, goes to ScreensKt.selectProgressMeasurement, each with the same two
        // captured values.
        switch (this.kind) {
            case 0:
                return PersonalCalibrationStatusCardKt.reportMeasurementSelected(this.function, this.measurement);
            default:
                return ScreensKt.selectProgressMeasurement(this.function, this.measurement);
        }
    }
}
