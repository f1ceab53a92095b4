/*
 * Drives the front camera for calibration in two binds. It first resets the shared readiness state
 * and binds analysis alone. It then waits, and only ends the wait early if something else raises
 * warmupFrameCount to 3. Last, it rebinds preview, analysis and capture under one 3:4 viewport.
 * The atomics and Compose states passed in are shared with other code. Readiness processing stays
 * off from the start of the call until the final bind succeeds. The disposed flag is read between
 * phases, so a torn-down screen stops before the second bind.
 */
package com.melrotor.android.ui.screens

import android.util.Log
import android.util.Rational
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.melrotor.android.MelroTorApplication
import com.melrotor.android.domain.Profile
import com.melrotor.android.scan.calibration.DiagnosticEventInput
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Binds in two phases: ImageAnalysis alone until warm-up frames arrive, then preview, analysis and
 * capture together. Any failure is logged, stored as "camera_bind_failed" and persisted as a
 * diagnostic, and is never rethrown. Cancellation of the calling coroutine is passed on.
 */
internal suspend fun bindFrontCamera(
    providerFuture: com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider>,
    previewView: PreviewView,
    lifecycleOwner: LifecycleOwner,
    lensFacing: MutableIntState,
    disposed: Ref.BooleanRef,
    readinessProcessingEnabled: AtomicBoolean,
    cameraReadyForReadiness: MutableState<Boolean>,
    cameraError: MutableState<String?>,
    readinessFrameClock: AtomicLong,
    readinessFrameCount: AtomicLong,
    application: MelroTorApplication,
    profile: Profile,
    session: PersonalCalibrationSessionViewModel,
    warmupFrameCount: AtomicLong,
    imageAnalysis: ImageAnalysis,
    imageCapture: ImageCapture,
    readinessFrame: AtomicReference<CalibrationAnalysisFrame?>,
) {
    runCatching {
        // get() blocks until the provider future completes, and an exception from the future goes
        // to onFailure.
        val cameraProvider = providerFuture.get()
        // One selector, taken from the current lensFacing value, is used for both binds, so both
        // phases target the same lens.
        val selector = CameraSelector.Builder().requireLensFacing(lensFacing.intValue).build()
        // Readiness is turned off before any rebinding, so frames from the old session or from
        // warm-up are not used as readiness input.
        cameraReadyForReadiness.value = false
        readinessProcessingEnabled.set(false)
        warmupFrameCount.set(0)
        // getAndSet(null) takes the previous frame out of the shared reference in one step, so its
        // bitmap is recycled here only once.
        readinessFrame.getAndSet(null)?.let { frame ->
            if (!frame.bitmap.isRecycled) {
                frame.bitmap.recycle()
            }
        }
        // display is null when the view is not attached, so the rotation falls back to ROTATION_0.
        // The same value is used for every use case and for the viewport.
        val rotation = previewView.display?.rotation ?: Surface.ROTATION_0
        imageAnalysis.targetRotation = rotation
        imageCapture.targetRotation = rotation
        // bindToLifecycle adds to what is already bound, so earlier use cases are cleared first.
        cameraProvider.unbindAll()
        Log.i("FS_FRONT_VALIDATION", "CAMERA_WARMUP_START|lens=front|useCases=ImageAnalysis")
        cameraProvider.bindToLifecycle(lifecycleOwner, selector, imageAnalysis)
        // Wait up to 8 s for the analysis stream to deliver three warm-up frames.
        var waitedTicks = 0
        // Reaching the timeout does not fail the bind: the code goes on to the full bind anyway.
        // For example, if the third frame lands at 350 ms, the loop exits after tick 4 and logs
        // waitMs=400.
        while (!disposed.element && warmupFrameCount.get() < 3L && waitedTicks < 80) {
            delay(100L)
            waitedTicks += 1
        }
        val warmupFrames = warmupFrameCount.get()
        Log.i(
            "FS_FRONT_VALIDATION",
            "CAMERA_WARMUP_END|frames=$warmupFrames|waitMs=${waitedTicks * 100}",
        )
        // The analysis-only session is closed and a fixed 400 ms gap passes before the combined
        // bind.
        cameraProvider.unbindAll()
        delay(400L)
        // If the screen is disposed during warm-up or the pause, nothing is bound again and the
        // camera is left unbound.
        if (!disposed.element) {
            val preview = Preview.Builder()
                .setTargetRotation(rotation)
                .build()
                .also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // A shared 3:4 FIT viewport in the UseCaseGroup gives preview, analysis and capture
            // matching crop regions.
            val calibrationViewPort = ViewPort.Builder(
                Rational(3, 4),
                rotation,
            ).setScaleType(ViewPort.FIT).build()
            val sharedUseCaseGroup = UseCaseGroup.Builder()
                .setViewPort(calibrationViewPort)
                .addUseCase(preview)
                .addUseCase(imageAnalysis)
                .addUseCase(imageCapture)
                .build()
            cameraProvider.bindToLifecycle(lifecycleOwner, selector, sharedUseCaseGroup)
            // The frame clock and count are zeroed before processing is enabled, so readiness
            // counting starts from this bind. The Compose flag is set last.
            readinessFrameClock.set(0)
            readinessFrameCount.set(0)
            readinessProcessingEnabled.set(true)
            cameraReadyForReadiness.value = true
            Log.i(
                "FS_FRONT_VALIDATION",
                "CAMERA_WARM_REBIND_COMPLETE|lens=front|warmupFrames=$warmupFrames|preview=dedicated|previewMode=PERFORMANCE|previewViewport=FIT_MAX_FOV|sharedViewPort=true|coordinateContract=oriented_camera_crop_normalized_unmirrored_v1|analysis=ImageAnalysis|capture=ImageCapture",
            )
            Log.i(
                "FS_FRONT_VALIDATION",
                "CAMERA_BOUND|lens=front|preview=dedicated|previewMode=PERFORMANCE|analysis=ImageAnalysis|warmRebind=true|sharedViewPort=true|viewPortScale=FIT|frontMirror=display_only",
            )
        }
    }.onFailure { error ->
        currentCoroutineContext().ensureActive()
        Log.e(
            "FS_FRONT_VALIDATION",
            "CAMERA_BIND_ERROR|type=${error.javaClass.simpleName}|message=${error.message}",
            error,
        )
        // This fixed code is what the UI sees; the exception details go only to the log and the
        // diagnostic.
        cameraError.value = "camera_bind_failed"
        persistDiagnostic(
            application,
            profile,
            session,
            DiagnosticEventInput(
                event = "CAMERA_BIND_FAILED",
                category = "CAMERA_LIFECYCLE",
                severity = "FAILURE",
                stage = "capture_initialization",
                status = "FAILED",
                reasonCode = error.javaClass.simpleName,
                reasonMessage = error.message,
            ),
        )
    }
}
