/*
 * Runs a MediaPipe pose landmarker on single bitmaps and turns the result into a
 * CalibrationReadinessSnapshot for the expected scan view. The detector is built once in init and
 * released through close. Each analyze call first gets an ARGB_8888 bitmap and runs detection
 * inside mediaPipeSession.runReadiness. It maps the first pose's landmarks with
 * MediaPipeLandmarkAdapter and hands them, with the frame size, to
 * CalibrationPoseReadinessPipeline. If the session reports the work did not complete, or anything
 * throws, a red not-ready snapshot is returned instead.
 */
package com.melrotor.android.scan.calibration

import android.content.Context
import android.graphics.Bitmap
import java.io.Closeable
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker

internal class CalibrationReadinessAnalyzer(
    context: Context,
    private val mediaPipeSession: MediaPipeCalibrationSession,
) : Closeable {

    private val poseLandmarker: PoseLandmarker

    init {
        // One pose, 0.5 confidence thresholds, no segmentation masks.
        val optionsBuilder = PoseLandmarker.PoseLandmarkerOptions.builder()
        val baseOptionsBuilder = BaseOptions.builder()
        baseOptionsBuilder.setModelAssetPath(MODEL_ASSET)
        optionsBuilder.setBaseOptions(baseOptionsBuilder.build())
        // IMAGE mode treats every detect call as an independent still frame, so no timestamps or
        // frame ordering are needed.
        optionsBuilder.setRunningMode(RunningMode.IMAGE)
        optionsBuilder.setNumPoses(1)
        val minConfidence = 0.5f
        optionsBuilder.setMinPoseDetectionConfidence(minConfidence)
        optionsBuilder.setMinPosePresenceConfidence(minConfidence)
        optionsBuilder.setMinTrackingConfidence(minConfidence)
        optionsBuilder.setOutputSegmentationMasks(false)
        val options = optionsBuilder.build()
        // Creation is wrapped in MediaPipeExecutionCoordinator.exclusive and uses the application
        // context rather than the context passed in.
        poseLandmarker = MediaPipeExecutionCoordinator.exclusive {
            PoseLandmarker.createFromOptions(context.applicationContext, options)
        }
    }

    fun analyze(
        expectedView: ScanView,
        bitmap: Bitmap,
        nearEnoughForMachineLearning: Boolean,
    ): CalibrationReadinessSnapshot {
        // Detection works on an ARGB_8888 copy when the input has another config, and that copy is
        // recycled in the finally block.
        val safeBitmap = bitmap.ensureArgb8888()
        return try {
            val landmarks = mediaPipeSession.runReadiness {
                val mediaFrame = BitmapImageBuilder(safeBitmap).build()
                try {
                    // At most one pose is requested, so only the first list matters; when no pose
                    // is found the landmarks are null, and the pipeline still evaluates them.
                    poseLandmarker.detect(mediaFrame).landmarks().firstOrNull()
                        ?.map { landmark -> MediaPipeLandmarkAdapter.from(landmark) }
                } finally {
                    // A failure while releasing the frame is ignored.
                    runCatching { mediaFrame.close() }
                }
            }.let { result ->
                if (!result.completed) {
                    // let is inline, so this return leaves analyze itself, skipping the pipeline
                    // while the finally block still recycles any copy.
                    return CalibrationReadinessSnapshot(
                        ready = false,
                        score = 0.0,
                        confidence = 0.0,
                        shortLabel = "Checking paused",
                        message = "Capture analysis is in progress.",
                        frameWidth = safeBitmap.width,
                        frameHeight = safeBitmap.height,
                        readinessLevel = CalibrationReadinessLevel.RED,
                        blockingReason = result.status.name.lowercase(),
                        mediaPipeWorkStatus = result.status,
                    )
                }
                result.value
            }
            CalibrationPoseReadinessPipeline.evaluate(
                expectedView,
                landmarks,
                nearEnoughForMachineLearning,
                safeBitmap.width,
                safeBitmap.height,
            )
        } catch (error: Throwable) {
            // Any detector failure yields a not-ready snapshot.
            CalibrationReadinessSnapshot(
                ready = false,
                score = 0.0,
                confidence = 0.0,
                shortLabel = "Hold still",
                message = "Hold still while MelroTor checks your position.",
                frameWidth = safeBitmap.width,
                frameHeight = safeBitmap.height,
                readinessLevel = CalibrationReadinessLevel.RED,
                blockingReason = "readiness_analysis_error",
            )
        } finally {
            // Only the converted copy is recycled; the caller's bitmap is left for the caller to
            // manage.
            if (safeBitmap !== bitmap && !safeBitmap.isRecycled) safeBitmap.recycle()
        }
    }

    override fun close() {
        // Closing the native landmarker goes through the session rather than calling close
        // directly.
        mediaPipeSession.closeNativeTask { poseLandmarker.close() }
    }

    /**
     * Returns the receiver if it is already ARGB_8888, otherwise an immutable ARGB_8888 copy that
     * analyze must recycle.
     */
    private fun Bitmap.ensureArgb8888(): Bitmap =
        if (config == Bitmap.Config.ARGB_8888 && this.config != Bitmap.Config.HARDWARE) this else
            copy(Bitmap.Config.ARGB_8888, false)

    private companion object {
        const val MODEL_ASSET = "pose_landmarker_full.task"
    }
}
