/*
 * Handles the outcome of one still-image capture for a single calibration step and attempt, as a
 * CameraX ImageCapture.OnImageSavedCallback. On failure, it marks the attempt as errored in the
 * session view model, resets the capture UI state and records the failure in both the diagnostic
 * store and the attempt event log. On success, it first checks that the saved file is usable and
 * that the session still expects an image for this attempt id. It then stops readiness processing
 * and launches a coroutine that saves the capture on the IO dispatcher before analysis runs. The
 * Compose state holders passed in are shared with the screen, so every write here is what the user
 * sees next.
 */
package com.melrotor.android.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.melrotor.android.MelroTorApplication
import com.melrotor.android.domain.Profile
import com.melrotor.android.scan.calibration.CalibrationCaptureAttempt
import com.melrotor.android.scan.calibration.CalibrationCaptureEventLog
import com.melrotor.android.scan.calibration.CalibrationFeedbackController
import com.melrotor.android.scan.calibration.CalibrationFeedbackPolicy
import com.melrotor.android.scan.calibration.CalibrationFrameGeometry
import com.melrotor.android.scan.calibration.CalibrationReadinessSnapshot
import com.melrotor.android.scan.calibration.CalibrationStep
import com.melrotor.android.scan.calibration.DiagnosticEventInput
import com.melrotor.android.scan.calibration.MediaPipeCalibrationSession
import com.melrotor.android.scan.calibration.PersonalCalibrationEngineV8
import com.melrotor.android.scan.calibration.PersonalCalibrationStore
import com.melrotor.android.scan.calibration.ViewAnalysis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each instance is bound to one attempt, step and target file, so any callback it receives is
 * reported under that attempt's id.
 */
internal class StartCaptureCallback(
    private val target: File,
    private val session: PersonalCalibrationSessionViewModel,
    private val attempt: CalibrationCaptureAttempt,
    private val eventLog: CalibrationCaptureEventLog,
    private val step: CalibrationStep,
    private val feedback: CalibrationFeedbackController,
    private val readinessProcessingEnabled: AtomicBoolean,
    private val scope: CoroutineScope,
    private val spokenGuidanceEnabled: MutableState<Boolean>,
    private val cameraError: MutableState<String?>,
    private val statusText: MutableState<String>,
    private val outcomeText: MutableState<String>,
    private val captureInProgress: MutableState<Boolean>,
    private val application: MelroTorApplication,
    private val profile: Profile,
    private val preCapturePoseEvidence: CalibrationReadinessSnapshot?,
    private val liveReadiness: MutableState<CalibrationReadinessSnapshot?>,
    private val captured: SnapshotStateMap<CalibrationStep, File>,
    private val analyzing: MutableState<Boolean>,
    private val mediaPipeSession: MediaPipeCalibrationSession,
    private val engine: PersonalCalibrationEngineV8,
    private val heightInches: Double,
    private val latestAnalysisGeometry: MutableState<CalibrationFrameGeometry?>,
    private val lastReadyAnnouncement: MutableState<CalibrationStep?>,
    private val stableHoldMillis: MutableLongState,
    private val analyses: SnapshotStateMap<CalibrationStep, ViewAnalysis>,
    private val context: Context,
    private val store: PersonalCalibrationStore,
    private val onCalibrationSaved: () -> Unit,
    private val sessionDirectory: File,
    private val weightPounds: Double,
    private val lensFacing: MutableIntState,
    private val existingCalibration: MutableState<JSONObject?>,
    private val cameraReadyForReadiness: MutableState<Boolean>,
    private val recalibrating: MutableState<Boolean>,
    private val countdown: MutableIntState,
) : ImageCapture.OnImageSavedCallback {
    // The start, progress and postview hooks do nothing; only the terminal onError and
    // onImageSaved results change session or UI state.
    override fun onCaptureStarted() = Unit

    override fun onCaptureProcessProgressed(progress: Int) = Unit

    override fun onPostviewBitmapAvailable(bitmap: Bitmap) = Unit

    override fun onError(exception: ImageCaptureException) {
        session.error(attempt.id)
        // Deletes whatever the failed capture left at target; the captured map is not touched on
        // this path.
        target.delete()
        // Clears the countdown and the in-progress flag together so the screen leaves its
        // capturing state at once.
        countdown.intValue = 0
        captureInProgress.value = false
        // reasonCode comes from the class literal, so it is always the simple name
        // ImageCaptureException. The camera's numeric error code travels separately in metrics.
        persistDiagnostic(
            application,
            profile,
            session,
            DiagnosticEventInput(
                event = "CAPTURE_FAILED",
                category = "SCAN_CAPTURE",
                severity = "FAILURE",
                stage = "camera",
                status = "FAILED",
                reasonCode = ImageCaptureException::class.java.simpleName,
                reasonMessage = exception.message,
                attemptId = attempt.id,
                view = step.eventName,
                metrics = mapOf("cameraCode" to exception.imageCaptureError),
            ),
        )
        eventLog.append(
            "CAPTURE_ERROR",
            "stage" to "image_capture",
            "attempt" to attempt.id,
            "view" to step.eventName,
            "type" to ImageCaptureException::class.java.simpleName,
            "message" to exception.message,
            "cameraCode" to exception.imageCaptureError,
        )
        // The current value of the spoken-guidance toggle is read at the moment of the error, so
        // toggling it mid-capture takes effect here.
        feedback.play(CalibrationFeedbackPolicy.error(), spokenGuidanceEnabled.value)
        cameraError.value = "Camera could not take the image."
        statusText.value = "Capture did not finish. Try again."
        outcomeText.value = "CAPTURE ERROR — TRY AGAIN"
    }

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // A missing path or directory fails isFile, and a zero-byte file fails the length check;
        // for example, a 0-byte JPEG takes this branch. This check runs before the attempt-id
        // guard, so a bad file is reported even for an attempt the session no longer expects.
        if (!target.isFile || target.length() <= 0L) {
            session.error(attempt.id)
            eventLog.append("CAPTURE_ERROR", "stage" to "image_file", "attempt" to attempt.id, "view" to step.eventName, "type" to "MissingCaptureFile", "message" to "empty_or_missing")
            feedback.play(CalibrationFeedbackPolicy.error(), spokenGuidanceEnabled.value)
            cameraError.value = "Image capture did not produce a usable file."
            statusText.value = "Capture did not finish. Try again."
            outcomeText.value = "CAPTURE ERROR — TRY AGAIN"
            captureInProgress.value = false
            persistDiagnostic(
                application,
                profile,
                session,
                DiagnosticEventInput(
                    event = "CAPTURE_FAILED",
                    category = "SCAN_CAPTURE",
                    severity = "FAILURE",
                    stage = "image_file",
                    status = "FAILED",
                    reasonCode = "capture_file_missing",
                    attemptId = attempt.id,
                    view = step.eventName,
                ),
            )
            return
        }
        // Callbacks for an attempt that no longer expects an image are ignored.
        if (!session.imageAvailable(attempt.id)) {
            eventLog.append(
                "CAPTURE_CALLBACK_IGNORED",
                "stage" to "image_saved",
                "attempt" to attempt.id,
                "view" to step.eventName,
                "reason" to "duplicate_or_out_of_order",
            )
            return
        }
        // The logged byte count is the file length read at this moment, which the check above has
        // shown to be greater than zero.
        eventLog.append("IMAGE_CAPTURE_SUCCESS", "attempt" to attempt.id, "view" to step.eventName, "bytes" to target.length())
        feedback.play(CalibrationFeedbackPolicy.imageTaken(), spokenGuidanceEnabled.value)
        // The flag is cleared on the callback thread before the coroutine is launched, so it is
        // already false by the time the launched work is scheduled. The same AtomicBoolean is then
        // handed to analyzeCaptured.
        readinessProcessingEnabled.set(false)
        scope.launch {
            // These state writes run on the scope's dispatcher rather than the camera callback
            // thread. liveReadiness is cleared so the stale pre-capture snapshot no longer shows.
            captureInProgress.value = false
            liveReadiness.value = null
            // withContext suspends until persistence finishes, so analyzeCaptured never starts
            // before the capture has been saved and logged.
            withContext(Dispatchers.IO) {
                persistCaptureAndLog(application, profile, session, attempt, step, target, eventLog)
            }
            // The pose evidence recorded before the shutter is passed in explicitly, because
            // liveReadiness was just set to null. The same target file and attempt that were
            // validated above are the ones analyzed.
            analyzeCaptured(
                session,
                eventLog,
                readinessProcessingEnabled,
                feedback,
                captured,
                analyzing,
                statusText,
                outcomeText,
                application,
                profile,
                mediaPipeSession,
                engine,
                heightInches,
                latestAnalysisGeometry,
                spokenGuidanceEnabled,
                lastReadyAnnouncement,
                liveReadiness,
                stableHoldMillis,
                analyses,
                context,
                store,
                onCalibrationSaved,
                sessionDirectory,
                weightPounds,
                lensFacing,
                existingCalibration,
                cameraError,
                cameraReadyForReadiness,
                recalibrating,
                attempt,
                target,
                preCapturePoseEvidence,
            )
        }
    }
}
