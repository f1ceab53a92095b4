/*
 * Adapts a three-argument row callback into typed calls. It casts the row scope, composer and
 * change flags, then forwards them with the shared step state to one of two screen functions
 * chosen by kind.
 */
package unnamed;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableIntState;

import com.melrotor.android.ui.screens.CameraScanScreenKt;
import com.melrotor.android.ui.screens.PersonalCalibrationScreenKt;

import kotlin.jvm.functions.Function3;

/**
 * Row content lambda for the camera scan screen (kind 0) or the personal calibration screen.
 */
public final class ScreenStepLambda implements Function3 {
	public final int kind;
	public final MutableIntState stepState;

	public ScreenStepLambda(MutableIntState stepState, int kind) {
		this.kind = kind;
		this.stepState = stepState;
	}

	@Override
	public final Object invoke(Object scopeObj, Object composerObj, Object changedObj) {
		int kind = this.kind;
		RowScope scope = (RowScope) scopeObj;
		Composer composer = (Composer) composerObj;
		int changed = (Integer) changedObj;
		MutableIntState stepState = this.stepState;
		// Only kind 0 selects the camera scan content; every other value, not just 1, falls
		// through to the calibration row.
		switch (kind) {
			case 0:
				return CameraScanScreenKt.flipCameraButtonContent(stepState, scope, composer, changed);
			default:
				return PersonalCalibrationScreenKt.calibrationRowContent(stepState, scope, composer, changed);
		}
	}
}
