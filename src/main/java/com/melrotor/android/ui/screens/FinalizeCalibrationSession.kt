/*
 * Exposes calibration finalization to screen code as one suspend call. It forwards all twenty of
 * its arguments by name to finalizeCalibration and returns that call's Boolean unchanged. Log,
 * store, engine and feedback pass straight through with the profile and body figures. The Compose
 * state holders go through as well, so the screen's status, outcome and capture maps reflect
 * whatever finalizeCalibration does to them.
 */
package com.melrotor.android.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrotor.android.MelroTorApplication
import com.melrotor.android.domain.Profile
import com.melrotor.android.scan.calibration.CalibrationCaptureEventLog
import com.melrotor.android.scan.calibration.CalibrationFeedbackController
import com.melrotor.android.scan.calibration.CalibrationStep
import com.melrotor.android.scan.calibration.PersonalCalibrationEngineV8
import com.melrotor.android.scan.calibration.PersonalCalibrationStore
import com.melrotor.android.scan.calibration.ViewAnalysis
import java.io.File
import org.json.JSONObject

/**
 * Thin suspend wrapper with no logic of its own; the state holders themselves are passed, not
 * their values, so any writes made inside land in the caller's state. Returns whether the
 * calibration was saved.
 */
internal suspend fun finalizeCalibrationSession(
    log: CalibrationCaptureEventLog,
    analyses: SnapshotStateMap<CalibrationStep, ViewAnalysis>,
    session: PersonalCalibrationSessionViewModel,
    context: Context,
    store: PersonalCalibrationStore,
    profile: Profile,
    onCalibrationSaved: () -> Unit,
    feedback: CalibrationFeedbackController,
    captured: SnapshotStateMap<CalibrationStep, File>,
    sessionDirectory: File,
    analyzing: MutableState<Boolean>,
    statusText: MutableState<String>,
    outcomeText: MutableState<String>,
    engine: PersonalCalibrationEngineV8,
    heightInches: Double,
    weightPounds: Double,
    application: MelroTorApplication,
    lensFacing: MutableIntState,
    existingCalibration: MutableState<JSONObject?>,
    spokenGuidanceEnabled: MutableState<Boolean>,
): Boolean {
    // heightInches and weightPounds are plain Doubles, so their values are fixed for the whole
    // call. The state holders are shared with the caller by reference. Named arguments keep each
    // value tied to its parameter even if finalizeCalibration reorders its parameters.
    return finalizeCalibration(
        log = log,
        analyses = analyses,
        session = session,
        context = context,
        store = store,
        profile = profile,
        onCalibrationSaved = onCalibrationSaved,
        feedback = feedback,
        captured = captured,
        sessionDirectory = sessionDirectory,
        analyzing = analyzing,
        statusText = statusText,
        outcomeText = outcomeText,
        engine = engine,
        heightInches = heightInches,
        weightPounds = weightPounds,
        application = application,
        lensFacing = lensFacing,
        existingCalibration = existingCalibration,
        spokenGuidanceEnabled = spokenGuidanceEnabled,
    )
}
