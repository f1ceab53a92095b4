/*
 * Holds calibration data, the navigation controller, settings, the scan list and three dialog-flag
 * states from construction onward, so callers only need to supply a route. Every invocation
 * forwards all of them, with that route, to navigateTopLevel.
 */
package com.melrotor.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.scan.calibration.PersonalCalibrationRecord

private class NavigateTopLevelCallbackAlt(
    private val calibrationStateKnown: Boolean,
    private val personalCalibration: PersonalCalibrationRecord?,
    private val navController: NavHostController,
    private val settingsState: State<AppSettings>,
    private val scansState: State<List<ScanRecord>>,
    private val showFirstScanPrivacyState: MutableState<Boolean>,
    private val pendingScanEntryState: MutableState<Boolean>,
    private val showCalibrationReminderState: MutableState<Boolean>,
) : Function1<String, Unit> {
    /**
     * The State objects are shared references, so their contents are read fresh on each call. The
     * calibrationStateKnown flag and the personalCalibration record are fixed values captured when
     * the callback was created.
     */
    override fun invoke(route: String) {
        navigateTopLevel(
            calibrationStateKnown,
            personalCalibration,
            navController,
            settingsState,
            scansState,
            showFirstScanPrivacyState,
            pendingScanEntryState,
            showCalibrationReminderState,
            route,
        )
    }
}
