/*
 * Tracks one personal calibration capture session as Compose-observable state around a
 * CalibrationCaptureStateMachine. The UI gets an attempt from requestCapture, reports its progress
 * by attempt id, then ends it with accept, reject or error. Only accept stores a file and
 * analysis. reopenFrom and reset roll the maps back in step with the workflow and delete the
 * affected image files.
 */
package com.melrotor.android.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import com.melrotor.android.scan.calibration.CalibrationCaptureAttempt
import com.melrotor.android.scan.calibration.CalibrationCaptureSource
import com.melrotor.android.scan.calibration.CalibrationCaptureStateMachine
import com.melrotor.android.scan.calibration.CalibrationStep
import com.melrotor.android.scan.calibration.CalibrationStepAdvance
import com.melrotor.android.scan.calibration.HybridMeasurementSummary
import com.melrotor.android.scan.calibration.PersonalCalibrationEngineV8
import com.melrotor.android.scan.calibration.ViewAnalysis
import java.io.File
import java.time.Instant
import java.util.UUID

internal class PersonalCalibrationSessionViewModel : ViewModel() {
    /**
     * The workflow owns step order and attempt validity; the maps below only mirror the steps it
     * has accepted.
     */
    private val workflow = CalibrationCaptureStateMachine()
    var sessionId by mutableStateOf(UUID.randomUUID().toString())
        private set
    var sessionCreatedAt by mutableStateOf(Instant.now().toString())
        private set
    /**
     * Image files keyed by step; this ViewModel deletes them on reopen, on reset and in onCleared.
     */
    val captured: SnapshotStateMap<CalibrationStep, File> = mutableStateMapOf()
    val analyses: SnapshotStateMap<CalibrationStep, ViewAnalysis> = mutableStateMapOf()
    var currentStep by mutableStateOf(CalibrationStep.FAR_FRONT)
        private set
    var finalCalibration by mutableStateOf<PersonalCalibrationEngineV8.CalibrationResult?>(null)
    var finalSummary by mutableStateOf<HybridMeasurementSummary?>(null)

    val completedCaptureSet: Boolean get() = workflow.isComplete

    fun requestCapture(step: CalibrationStep, source: CalibrationCaptureSource): CalibrationCaptureAttempt? =
        workflow.request(step, source)

    fun imageAvailable(attemptId: Long): Boolean = workflow.imageAvailable(attemptId)

    fun imageCaptureStarted(attemptId: Long): Boolean = workflow.imageCaptureStarted(attemptId)

    fun postCaptureAnalysisStarted(attemptId: Long): Boolean = workflow.postCaptureAnalysisStarted(attemptId)

    fun accept(attemptId: Long, file: File, analysis: ViewAnalysis): CalibrationStepAdvance? {
        // A null advance means the workflow refused this attempt id, so nothing is stored.
        val advance = workflow.accept(attemptId) ?: return null
        captured[advance.from] = file
        analyses[advance.from] = analysis
        // When the workflow gives no next step, the view stays on the step it just accepted.
        currentStep = advance.to ?: advance.from
        return advance
    }

    fun reject(attemptId: Long): Boolean = workflow.reject(attemptId)

    fun error(attemptId: Long): Boolean = workflow.error(attemptId)

    fun reopenFrom(step: CalibrationStep): Boolean {
        val removed = workflow.reopenFrom(step)
        // If no steps were removed, nothing changed, so the files and results are left in place.
        if (removed.isEmpty()) return false
        removed.forEach { removedStep ->
            captured.remove(removedStep)?.delete()
            analyses.remove(removedStep)
        }
        currentStep = step
        // The final results are cleared so that none remains after its captures are removed.
        finalCalibration = null
        finalSummary = null
        return true
    }

    fun reset() {
        captured.values.forEach(File::delete)
        captured.clear()
        analyses.clear()
        workflow.reset()
        // A fresh id and timestamp mark the reset as a new session.
        sessionId = UUID.randomUUID().toString()
        sessionCreatedAt = Instant.now().toString()
        currentStep = CalibrationStep.FAR_FRONT
        finalCalibration = null
        finalSummary = null
    }

    public override fun onCleared() {
        captured.values.forEach(File::delete)
    }
}
