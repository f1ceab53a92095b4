/*
 * Runs a deferred scan request once calibration state is known: when a scan entry is pending, it
 * clears the flag and passes all the given state to requestScan with forceRescan set to true.
 */
package com.melrotor.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.scan.calibration.PersonalCalibrationRecord
import unnamed.ScreenNavigator

private fun requestScanIfPending(
    calibrationStateKnown: Boolean,
    pendingScanEntry: MutableState<Boolean>,
    personalCalibration: PersonalCalibrationRecord?,
    settings: State<AppSettings>,
    scans: State<List<ScanRecord>>,
    showFirstScanPrivacy: MutableState<Boolean>,
    showCalibrationReminder: MutableState<Boolean>,
    navController: ScreenNavigator,
) {
    // Both a pending request and known calibration state are needed; until calibration is known,
    // the flag stays set so a later call can run it.
    if (!pendingScanEntry.value || !calibrationStateKnown) {
        return
    }
    // Cleared before requestScan runs, so a repeated call cannot request the same scan twice.
    pendingScanEntry.value = false
    requestScan(
        calibrationStateKnown = calibrationStateKnown,
        personalCalibration = personalCalibration,
        settings = settings,
        scans = scans,
        showFirstScanPrivacy = showFirstScanPrivacy,
        pendingScanEntry = pendingScanEntry,
        showCalibrationReminder = showCalibrationReminder,
        navController = navController,
        forceRescan = true,
    )
}
