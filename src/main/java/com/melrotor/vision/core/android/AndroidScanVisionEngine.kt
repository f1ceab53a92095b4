/*
 * Runs a person-scan pipeline on Android: it loads and normalizes an image from a Uri, segments
 * the person, renders masks and outlines, optionally detects pose, and then grades the result as
 * PASS, WARNING or FAIL. A second entry point aligns a current scan against a previous one. All
 * stages run on one single-thread executor. After a processor callback succeeds, the next step is
 * sent back to that executor through executeOrFail, and every result is posted to the main looper
 * through deliver. A shared closed flag blocks new calls, and close() shuts the executor down, so
 * any later resubmission is rejected and reported as a failure. Failure paths recycle the
 * normalized bitmap, while success paths hand it to the result as the corrected image.
 */
package com.melrotor.vision.core.android

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.melrotor.vision.core.api.AlignmentRequest
import com.melrotor.vision.core.api.PersonSegmentationProcessor
import com.melrotor.vision.core.api.PoseOutput
import com.melrotor.vision.core.api.PosePoint
import com.melrotor.vision.core.api.PoseProcessor
import com.melrotor.vision.core.api.ProcessingTimes
import com.melrotor.vision.core.api.ScanVisionEngine
import com.melrotor.vision.core.api.ScanVisionOptions
import com.melrotor.vision.core.api.ScanVisionResult
import com.melrotor.vision.core.api.VisionStatus
import com.melrotor.vision.core.mlkit.MlKitPoseDetectorAdapter
import com.melrotor.vision.core.mlkit.MlKitSelfieSegmenterAdapter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Scan vision engine for Android.
 *
 * Analysis work runs on a single background worker thread; results are delivered on the main thread.
 */
class AndroidScanVisionEngine(
    context: Context,
    private val segmentationProcessor: PersonSegmentationProcessor = MlKitSelfieSegmenterAdapter(),
    private val poseProcessor: PoseProcessor = MlKitPoseDetectorAdapter(),
) : ScanVisionEngine {
    /**
     * Only the content resolver is read from this context; the application context lives as long
     * as the process, so holding it does not tie the engine to a shorter-lived component.
     */
    private val appContext = context.applicationContext
    /**
     * With one thread, normalization, mask rendering and result assembly run one task at a time in
     * submission order; tasks from two concurrent analyses can still interleave between processor
     * callbacks.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper, so every callback runs on the main thread whichever thread
     * produced the result.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set once by close() and checked at each entry point; tasks already queued are handled by
     * shutdownNow and by the rejection path in executeOrFail instead.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Never returns a result directly; results reach the caller only through callback, posted to
     * the main thread.
     */
    override fun analyzeImage(
        imageUri: Uri,
        options: ScanVisionOptions,
        callback: (ScanVisionResult) -> Unit,
    ) {
        // After close(), fails at once without touching the executor, and the failure carries no
        // timings.
        if (closed.get()) {
            deliver(callback, failure("Vision engine is closed"))
            return
        }

        // Taken on the calling thread before queueing, so totalMs includes any time spent waiting
        // in the worker queue.
        val totalStarted = now()
        worker.execute {
            // Assigned inside the also block, so it keeps its 0 value if normalization throws.
            var orientationMs = 0L

            val started = now()
            // Any exception from decoding, rotating, mirroring or downscaling becomes a FAIL
            // result with only totalMs set; no bitmap exists yet, so nothing is recycled.
            val normalized = runCatching {
                ImageNormalizer.normalize(
                    resolver = appContext.contentResolver,
                    uri = imageUri,
                    requestedMirror = options.mirrorHorizontal,
                    maximumDimension = options.maximumWorkingDimension,
                ).also {
                    orientationMs = elapsed(started)
                }
            }.getOrElse { throwable ->
                deliver(
                    callback,
                    failure(
                        reason = throwable.message ?: "Image normalization failed",
                        totalStarted = totalStarted,
                    ),
                )
                // Ends the worker task; normalized is only bound when normalization succeeded.
                return@execute
            }

            // On the error path the segmentation time is read inside the callback; on the success
            // path it is read inside the resubmitted task, so it also counts the queue wait.
            val segmentationStarted = now()
            // Catches only exceptions thrown synchronously by segment; failures the processor
            // reports later arrive through segmentation.error instead.
            runCatching {
                segmentationProcessor.segment(
                    bitmap = normalized.bitmap,
                    callback = { segmentation ->
                        if (segmentation.error != null || segmentation.confidenceValues == null) {
                            // No result will hold the bitmap on this path, so it is released here.
                            normalized.bitmap.recycle()
                            deliver(
                                callback,
                                failure(
                                    reason = segmentation.error?.message
                                        ?: "Person segmentation failed",
                                    totalStarted = totalStarted,
                                    times = ProcessingTimes(
                                        orientationNormalizationMs = orientationMs,
                                        segmentationMs = elapsed(segmentationStarted),
                                    ),
                                ),
                            )
                            // Leaves only the callback lambda; the enclosing worker task has
                            // already finished.
                            return@segment
                        }

                        executeOrFail(callback, normalized.bitmap, totalStarted) execute@{
                            // The block is labelled execute@, so the early returns below end this
                            // resubmitted task; this task runs on worker whatever thread delivered
                            // the segmentation callback.
                            val segmentationMs = elapsed(segmentationStarted)
                            val masksStarted = now()
                            val rendered = runCatching {
                                // Produces the raw and cleaned masks, component sizes, foreground
                                // statistics and outline bitmaps that finishAnalysis grades and
                                // returns.
                                BitmapMaskRenderer.render(
                                    source = normalized.bitmap,
                                    rawWidth = segmentation.width,
                                    rawHeight = segmentation.height,
                                    rawValues = segmentation.confidenceValues,
                                    options = options,
                                )
                            }.getOrElse { throwable ->
                                normalized.bitmap.recycle()
                                // A failure here reports orientation and segmentation timings but
                                // no cleanup or outline timings.
                                deliver(
                                    callback,
                                    failure(
                                        reason = throwable.message ?: "Mask cleanup failed",
                                        totalStarted = totalStarted,
                                        times = ProcessingTimes(
                                            orientationNormalizationMs = orientationMs,
                                            segmentationMs = segmentationMs,
                                        ),
                                    ),
                                )
                                return@execute
                            }
                            // Wall time for the whole render call, passed through to
                            // finishAnalysis.
                            val cleanupOutlineMs = elapsed(masksStarted)

                            // With pose detection disabled, QualityChecks receives no landmarks
                            // and poseMs is reported as 0.
                            if (!options.runPoseDetection) {
                                finishAnalysis(
                                    callback = callback,
                                    normalizationWarnings = normalized.warnings,
                                    corrected = normalized.bitmap,
                                    rendered = rendered,
                                    landmarks = emptyList(),
                                    options = options,
                                    totalStarted = totalStarted,
                                    orientationMs = orientationMs,
                                    segmentationMs = segmentationMs,
                                    cleanupAndOutlineMs = cleanupOutlineMs,
                                    poseMs = 0L,
                                )
                                return@execute
                            }

                            // Measured until the pose continuation runs on worker, so poseMs
                            // includes any queue wait.
                            val poseStarted = now()
                            // If detect throws synchronously, the branch below finishes on the
                            // current worker thread with no landmarks and a "Pose detector failed"
                            // warning; the scan is then graded WARNING or FAIL rather than failing
                            // outright.
                            runCatching {
                                // The pose callback is sent back to worker; when pose.error is
                                // set, its landmarks are discarded and finishAnalysis turns the
                                // error into a warning.
                                poseProcessor.detect(normalized.bitmap) { pose ->
                                    executeOrFail(callback, normalized.bitmap, totalStarted) {
                                        finishAnalysis(
                                            callback = callback,
                                            normalizationWarnings = normalized.warnings,
                                            corrected = normalized.bitmap,
                                            rendered = rendered,
                                            landmarks = pose.landmarks.takeIf { pose.error == null }
                                                ?: emptyList(),
                                            options = options,
                                            totalStarted = totalStarted,
                                            orientationMs = orientationMs,
                                            segmentationMs = segmentationMs,
                                            cleanupAndOutlineMs = cleanupOutlineMs,
                                            poseMs = elapsed(poseStarted),
                                            poseOutput = pose,
                                        )
                                    }
                                }
                            }.onFailure { throwable ->
                                finishAnalysis(
                                    callback = callback,
                                    normalizationWarnings = normalized.warnings +
                                            "Pose detector failed: ${throwable.message}",
                                    corrected = normalized.bitmap,
                                    rendered = rendered,
                                    landmarks = emptyList(),
                                    options = options,
                                    totalStarted = totalStarted,
                                    orientationMs = orientationMs,
                                    segmentationMs = segmentationMs,
                                    cleanupAndOutlineMs = cleanupOutlineMs,
                                    poseMs = elapsed(poseStarted),
                                )
                            }
                        }
                    },
                )
            }.onFailure { throwable ->
                normalized.bitmap.recycle()
                // Reached when segment throws before any callback; the failure reports only
                // totalMs.
                deliver(
                    callback,
                    failure(
                        reason = throwable.message ?: "Segmentation processor failed",
                        totalStarted = totalStarted,
                    ),
                )
            }
        }
    }

    /**
     * Returns a copy of request.current with only the alignment fields, status, warnings,
     * alignment time and failure reason replaced, so the current scan's masks and images carry
     * over.
     */
    override fun alignScans(
        request: AlignmentRequest,
        callback: (ScanVisionResult) -> Unit,
    ) {
        // Same closed-engine short circuit as analyzeImage, delivered asynchronously.
        if (closed.get()) {
            deliver(callback, failure("Vision engine is closed"))
            return
        }

        // alignmentMs is measured from when this task starts, so queue wait is not counted.
        worker.execute {
            val started = now()
            // A thrown exception yields a FAIL copy with overlay and aligned outline cleared,
            // while warnings and timings from the current scan are kept.
            val rendered = runCatching {
                ScanAlignmentRenderer.render(
                    previous = request.previous,
                    current = request.current,
                    overlayOpacity = request.opacity,
                )
            }.getOrElse { throwable ->
                deliver(
                    callback,
                    request.current.copy(
                        status = VisionStatus.FAIL,
                        overlayImage = null,
                        alignedOutline = null,
                        failureReason = throwable.message ?: "Alignment failed",
                    ),
                )
                return@execute
            }

            // Status reflects the alignment alone: a failure reason wins, then any alignment
            // warning gives WARNING. For example, a current scan marked WARNING comes back PASS if
            // the alignment adds no warnings, though its earlier warnings remain in the list.
            val status = when {
                rendered.failure != null -> VisionStatus.FAIL
                rendered.data?.warnings.orEmpty().isNotEmpty() -> VisionStatus.WARNING
                else -> VisionStatus.PASS
            }
            // Existing warnings come first and alignment warnings are appended; copying
            // processingTimeMs keeps the analysis-stage timings and sets only alignmentMs.
            deliver(
                callback,
                request.current.copy(
                    status = status,
                    alignmentTransform = rendered.data,
                    overlayImage = rendered.bitmap,
                    alignedOutline = rendered.alignedOutline,
                    warnings = request.current.warnings + rendered.data?.warnings.orEmpty(),
                    processingTimeMs = request.current.processingTimeMs.copy(
                        alignmentMs = elapsed(started),
                    ),
                    failureReason = rendered.failure,
                ),
            )
        }
    }

    /**
     * compareAndSet makes repeated calls no-ops. shutdownNow interrupts the running task and drops
     * queued ones, and dropped tasks never deliver a result.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        worker.shutdownNow()
        segmentationProcessor.close()
        poseProcessor.close()
    }

    /**
     * Assembles the final analysis result. Warnings are ordered as normalization, pose error,
     * quality checks, low confidence, then large foreground.
     */
    private fun finishAnalysis(
        callback: (ScanVisionResult) -> Unit,
        normalizationWarnings: List<String>,
        corrected: Bitmap,
        rendered: RenderedMasks,
        landmarks: List<PosePoint>,
        options: ScanVisionOptions,
        totalStarted: Long,
        orientationMs: Long,
        segmentationMs: Long,
        cleanupAndOutlineMs: Long,
        poseMs: Long,
        poseOutput: PoseOutput? = null,
    ) {
        val warnings = normalizationWarnings.toMutableList()
        // Set only on the pose callback path; when the error has no message, the exception class's
        // simple name is used.
        poseOutput?.error?.let { error ->
            warnings += "Pose detection failed: ${error.message ?: error::class.java.simpleName}"
        }

        // QualityChecks alone decides whether there is a hard failure; its warnings are appended
        // either way.
        val quality = QualityChecks.evaluate(
            mask = rendered.cleanedBinary,
            componentSizes = rendered.componentSizes,
            landmarks = landmarks,
            minimumComponentPixels = options.minimumComponentPixels,
        )
        warnings += quality.warnings
        // Both comparisons are strict. For example, an average of 0.42 warns while exactly 0.50
        // does not, and a fraction of 0.90 warns while exactly 0.85 does not.
        if (rendered.averageForegroundConfidence < 0.50f) {
            warnings += "Average foreground confidence is low"
        }
        if (rendered.foregroundFraction > 0.85) {
            warnings += "Foreground occupies most of the image; background attachment is possible"
        }

        // A hard failure gives FAIL even with no warnings, and warnings are still returned
        // alongside a FAIL.
        val hardFailure = quality.hardFailure
        val status = when {
            hardFailure != null -> VisionStatus.FAIL
            warnings.isNotEmpty() -> VisionStatus.WARNING
            else -> VisionStatus.PASS
        }

        // On FAIL the silhouette and outline images are withheld, but the corrected image, both
        // masks, the landmarks and the confidence are still returned.
        deliver(
            callback,
            ScanVisionResult(
                status = status,
                correctedImage = corrected,
                personMask = rendered.rawMask,
                cleanedMask = rendered.cleanedMaskBitmap,
                transparentSilhouette = rendered.silhouette.takeIf { hardFailure == null },
                greenOutline = rendered.outline.takeIf { hardFailure == null },
                outlineOverOriginal = rendered.outlineOverOriginal.takeIf {
                    hardFailure == null
                },
                outlineOverBlack = rendered.outlineOverBlack.takeIf {
                    hardFailure == null
                },
                poseLandmarks = landmarks,
                confidence = rendered.averageForegroundConfidence,
                warnings = warnings,
                processingTimeMs = ProcessingTimes(
                    orientationNormalizationMs = orientationMs,
                    segmentationMs = segmentationMs,
                    maskCleanupMs = rendered.maskCleanupMs,
                    outlineGenerationMs = rendered.outlineGenerationMs,
                    poseDetectionMs = poseMs,
                    totalMs = elapsed(totalStarted),
                ),
                failureReason = hardFailure,
            ),
        )
    }

    /**
     * Moves a continuation back onto worker. If close() has shut the executor down, execute throws
     * RejectedExecutionException, the bitmap is recycled and a closed-engine failure is delivered.
     * Any other exception propagates to the thread that called this method.
     */
    private fun executeOrFail(
        callback: (ScanVisionResult) -> Unit,
        bitmap: Bitmap,
        totalStarted: Long,
        task: () -> Unit,
    ) {
        try {
            worker.execute { task() }
        } catch (e: RejectedExecutionException) {
            bitmap.recycle()
            deliver(callback, failure("Vision engine is closed", totalStarted))
        }
    }

    /**
     * Always posts, even from the main thread, so callback never runs synchronously inside
     * analyzeImage or alignScans.
     */
    private fun deliver(
        callback: (ScanVisionResult) -> Unit,
        result: ScanVisionResult,
    ) {
        main.post { callback(result) }
    }

    /**
     * Monotonic milliseconds since boot, including deep sleep, so durations are unaffected by
     * wall-clock changes.
     */
    private fun now(): Long = SystemClock.elapsedRealtime()

    private fun elapsed(startedAtMs: Long): Long = now() - startedAtMs

    /**
     * Builds a FAIL result with every image null and no warnings.
     */
    private fun failure(
        reason: String,
        totalStarted: Long? = null,
        times: ProcessingTimes = ProcessingTimes(),
    ): ScanVisionResult {
        // With totalStarted given, totalMs is set to now minus totalStarted on a copy of times;
        // without it, times is returned unchanged.
        val elapsedTimes = totalStarted?.let { times.copy(totalMs = elapsed(it)) } ?: times
        return ScanVisionResult(
            status = VisionStatus.FAIL,
            correctedImage = null,
            personMask = null,
            cleanedMask = null,
            transparentSilhouette = null,
            greenOutline = null,
            outlineOverOriginal = null,
            outlineOverBlack = null,
            warnings = emptyList(),
            processingTimeMs = elapsedTimes,
            failureReason = reason,
        )
    }
}
