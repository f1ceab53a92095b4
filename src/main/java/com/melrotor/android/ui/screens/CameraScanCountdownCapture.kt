/*
 * Runs one countdown-then-photo step of a multi-angle scan by updating Compose state that the
 * screen observes. It shows a five-second countdown, takes a CameraX still into a new file and, on
 * success, stores the file and its camera geometry under the angle being shot. Once every
 * ScanAngle has a photo, it analyses the FRONT and LEFT images and then either raises a silhouette
 * warning or marks the session submitted and calls complete. Otherwise it moves current to the
 * first angle that still has no photo. Each failure path clears captureInProgress, sets
 * cameraError and records a diagnostic through persistDiagnostic.
 */
package com.melrotor.android.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.ContextCompat
import com.melrotor.android.MelroTorApplication
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.scan.calibration.CameraGeometryDiagnostics
import com.melrotor.android.scan.calibration.DiagnosticEventInput
import com.melrotor.android.scan.experimental.engine9.Engine9ImageExtractor
import com.melrotor.android.scan.experimental.engine9.Engine9SilhouetteQualityLevel
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.PreviewView

/**
 * newFile supplies the output file for each shot, and complete receives immutable copies of the
 * per-angle files and geometry.
 */
internal suspend fun runCountdownCapture(
    sessionId: String,
    angleToCapture: ScanAngle,
    previewView: PreviewView,
    imageCapture: ImageCapture,
    context: Context,
    captureInProgress: MutableState<Boolean>,
    cameraError: MutableState<String?>,
    countdown: MutableIntState,
    captured: SnapshotStateMap<ScanAngle, File>,
    capturedGeometry: SnapshotStateMap<ScanAngle, JSONObject>,
    current: MutableState<ScanAngle>,
    submitted: MutableState<Boolean>,
    silhouetteWarning: MutableState<SilhouetteWarningUi?>,
    scope: CoroutineScope,
    application: MelroTorApplication,
    profile: Profile,
    sessionCreatedAt: String,
    lensFacing: MutableIntState,
    newFile: (String, ScanAngle) -> File,
    complete: (String, Map<ScanAngle, File>, Map<ScanAngle, JSONObject>) -> Unit,
) {
    // The busy flag stays true through the countdown and after this function returns, until one of
    // the capture callbacks clears it. Any error from an earlier attempt is cleared here.
    captureInProgress.value = true
    cameraError.value = null
    try {
        // Shows 5, 4, 3, 2 and 1 for 1000 ms each, so the shot fires about five seconds after the
        // call. The 0 set next marks the end of the countdown.
        for (seconds in 5 downTo 1) {
            countdown.intValue = seconds
            delay(1000)
        }
        countdown.intValue = 0
        val file = newFile(sessionId, angleToCapture)
        // Uses the current display rotation so the saved image matches the device orientation. If
        // the view has no display, the earlier target rotation is kept.
        previewView.display?.rotation?.let { imageCapture.targetRotation = it }
        // takePicture returns at once and its callbacks run later on the main thread. The
        // surrounding try therefore catches only setup errors, not errors raised inside the
        // callbacks.
        imageCapture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onCaptureStarted() = Unit

                override fun onCaptureProcessProgressed(progress: Int) = Unit

                override fun onError(exception: ImageCaptureException) {
                    // Removes any partial output. The error text is "capture_" followed by the
                    // CameraX error code.
                    file.delete()
                    cameraError.value = "capture_${exception.imageCaptureError}"
                    captureInProgress.value = false
                    persistDiagnostic(
                        application,
                        sessionId,
                        profile,
                        sessionCreatedAt,
                        captured,
                        DiagnosticEventInput(
                            "CAPTURE_FAILED",
                            "SCAN_CAPTURE",
                            "FAILURE",
                            "camera",
                            "FAILED",
                            "camera_${exception.imageCaptureError}",
                            exception.message,
                            view = angleToCapture.name,
                        ),
                    )
                }

                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // A missing or zero-length file counts as a failure, even though CameraX
                    // reported the image as saved.
                    if (!file.isFile || file.length() <= 0L) {
                        cameraError.value = "capture_file_missing"
                        captureInProgress.value = false
                        persistDiagnostic(
                            application,
                            sessionId,
                            profile,
                            sessionCreatedAt,
                            captured,
                            DiagnosticEventInput(
                                "CAPTURE_FAILED",
                                "SCAN_CAPTURE",
                                "FAILURE",
                                "image_file",
                                "FAILED",
                                "capture_file_missing",
                                view = angleToCapture.name,
                            ),
                        )
                        return
                    }
                    // Both maps are keyed by angle, so retaking an angle replaces its earlier file
                    // and geometry.
                    captured[angleToCapture] = file
                    capturedGeometry[angleToCapture] = CameraGeometryDiagnostics.capture(
                        context,
                        lensFacing.intValue,
                        "SCAN",
                        CameraGeometryDiagnostics.scanRole(angleToCapture),
                        file,
                        1f,
                    )
                    // Copies the state maps into plain Maps in enum order, so the coroutine below
                    // works on a fixed set even if the state changes later.
                    val snapshot = ScanAngle.entries
                        .mapNotNull { angle -> captured[angle]?.let { angle to it } }
                        .toMap()
                    val geometrySnapshot = ScanAngle.entries
                        .mapNotNull { angle -> capturedGeometry[angle]?.let { angle to it } }
                        .toMap()
                    // Analysis runs only when every angle has a file. For example, with two
                    // angles, the second successful shot triggers it.
                    if (snapshot.size == ScanAngle.entries.size) {
                        scope.launch {
                            try {
                                // Only the FRONT and LEFT images are compared. getValue cannot
                                // fail here because the size check guarantees that every angle is
                                // present.
                                val report = Engine9ImageExtractor(context).analyzeEngine9ImagePair(
                                    Uri.fromFile(snapshot.getValue(ScanAngle.FRONT)),
                                    Uri.fromFile(snapshot.getValue(ScanAngle.LEFT)),
                                )
                                // Results whose local contour suggests retaking the photos.
                                val localContourRetake = report.results.filter { result ->
                                    val quality = result.silhouetteQuality
                                    // A result counts only when its level is RETAKE_RECOMMENDED
                                    // and a local contour was available. A null quality never
                                    // counts.
                                    quality?.level == Engine9SilhouetteQualityLevel.RETAKE_RECOMMENDED &&
                                        quality.metrics.localContourAvailable
                                }
                                if (localContourRetake.isNotEmpty()) {
                                    // Shows the warning with the distinct measurements and reason
                                    // codes. It neither sets submitted nor calls complete, so the
                                    // UI decides whether to retake or continue.
                                    silhouetteWarning.value = SilhouetteWarningUi(
                                        snapshot,
                                        geometrySnapshot,
                                        localContourRetake.map { it.measurement }.distinct(),
                                        localContourRetake.flatMap { it.silhouetteQuality?.reasonCodes.orEmpty() }.distinct(),
                                    )
                                    captureInProgress.value = false
                                } else {
                                    submitted.value = true
                                    captureInProgress.value = false
                                    complete(sessionId, snapshot, geometrySnapshot)
                                }
                            } catch (exception: Exception) {
                                // If analysis throws, the session is completed as if no warning
                                // had been found.
                                submitted.value = true
                                captureInProgress.value = false
                                complete(sessionId, snapshot, geometrySnapshot)
                            }
                        }
                    } else {
                        // Picks the first uncaptured angle in enum order. For example, once FRONT
                        // has a file and LEFT does not, LEFT becomes current.
                        val next = ScanAngle.entries.firstOrNull { captured[it] == null }
                        if (next != null) current.value = next
                        captureInProgress.value = false
                    }
                }

                override fun onPostviewBitmapAvailable(bitmap: Bitmap) = Unit
            },
        )
    } catch (exception: CancellationException) {
        // Resets the countdown display and rethrows, so cancellation still reaches the caller's
        // coroutine.
        countdown.intValue = 0
        captureInProgress.value = false
        throw exception
    } catch (exception: Exception) {
        // Handles failures from newFile or from starting the capture. The message falls back to
        // "capture_failed", and the diagnostic reason is the exception's class name.
        countdown.intValue = 0
        captureInProgress.value = false
        cameraError.value = exception.message ?: "capture_failed"
        persistDiagnostic(
            application,
            sessionId,
            profile,
            sessionCreatedAt,
            captured,
            DiagnosticEventInput(
                "CAPTURE_FAILED",
                "SCAN_CAPTURE",
                "FAILURE",
                "capture_setup",
                "FAILED",
                exception::class.java.simpleName,
                exception.message,
                view = angleToCapture.name,
            ),
        )
    }
}
