/*
 * Captures scan-related state holders, a calibration record and a permissions flag so a
 * no-argument callback can run later. invoke() passes all eight captured values, in the same
 * order, to one of two app-level functions. Kind 0 calls dismissAndRequestScan and kind 1 calls
 * launchScan. Only the constructor decides the kind: the overload taking a MutableState first sets
 * 1, and the one starting with the boolean sets 0. The same holder objects are passed on every
 * call, not snapshots of their values.
 */
package unnamed;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import com.melrotor.android.scan.calibration.PersonalCalibrationRecord;
import com.melrotor.android.ui.MelroTorAppKt;

import kotlin.jvm.functions.Function0;

public final class MelroTorLambda implements Function0 {
    /**
     * 0 or 1, set by the constructor; it selects the function invoke() calls.
     */
    public final int kind;
    public final MutableState scanInFlight;
    /**
     * Captured once as a primitive, so later permission changes do not reach this object.
     */
    public final boolean permissionsState;
    public final PersonalCalibrationRecord scanCalibration;
    public final State scanFeedback;
    public final State scanStatusLine;
    public final MutableState guidedCalibrationWorkingState;
    public final MutableState pickedVideoUri;
    public final ItemHolder onPermissionsResult;

    public MelroTorLambda(MutableState scanInFlight, boolean permissionsState, PersonalCalibrationRecord scanCalibration, State scanFeedback, State scanStatusLine, MutableState guidedCalibrationWorkingState, MutableState pickedVideoUri, ItemHolder onPermissionsResult) {
        this.kind = 1;
        this.scanInFlight = scanInFlight;
        this.permissionsState = permissionsState;
        this.scanCalibration = scanCalibration;
        this.scanFeedback = scanFeedback;
        this.scanStatusLine = scanStatusLine;
        this.guidedCalibrationWorkingState = guidedCalibrationWorkingState;
        this.pickedVideoUri = pickedVideoUri;
        this.onPermissionsResult = onPermissionsResult;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return MelroTorAppKt.dismissAndRequestScan(this.scanInFlight, this.permissionsState, this.scanCalibration, this.scanFeedback, this.scanStatusLine, this.guidedCalibrationWorkingState, this.pickedVideoUri, this.onPermissionsResult);
            default:
                return MelroTorAppKt.launchScan(this.scanInFlight, this.permissionsState, this.scanCalibration, this.scanFeedback, this.scanStatusLine, this.guidedCalibrationWorkingState, this.pickedVideoUri, this.onPermissionsResult);
        }
    }

    /**
     * Same fields as the other constructor with the boolean moved first; this order selects
     * dismissAndRequestScan.
     */
    public MelroTorLambda(boolean permissionsState, PersonalCalibrationRecord scanCalibration, State scanFeedback, State scanStatusLine, MutableState scanInFlight, MutableState guidedCalibrationWorkingState, MutableState pickedVideoUri, ItemHolder onPermissionsResult) {
        this.kind = 0;
        this.permissionsState = permissionsState;
        this.scanCalibration = scanCalibration;
        this.scanFeedback = scanFeedback;
        this.scanStatusLine = scanStatusLine;
        this.scanInFlight = scanInFlight;
        this.guidedCalibrationWorkingState = guidedCalibrationWorkingState;
        this.pickedVideoUri = pickedVideoUri;
        this.onPermissionsResult = onPermissionsResult;
    }
}
