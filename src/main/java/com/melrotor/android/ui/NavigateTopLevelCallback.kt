/*
 * Captures calibration data, the navigation controller, settings, the scan list and three
 * dialog-flag states once, at construction. After that, a route string alone can drive top-level
 * navigation. Each call hands every captured value, plus the route, to navigateTopLevel.
 */
package com.melrotor.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.scan.calibration.PersonalCalibrationRecord

private class NavigateTopLevelCallback(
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
     * State holders are passed by reference, so navigateTopLevel reads their current values and
     * can write the mutable flags. calibrationStateKnown and personalCalibration stay at their
     * construction-time values until a new callback is built.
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
