/*
 * Turns scan photos into body-outline PNGs with a vision engine, caches them on disk, and builds
 * ScanVisionPreview values for single scans, earlier-versus-current comparisons and
 * outline-on-photo overlays. generateFront, preview and overlay each take the shared mutex, move
 * to the IO dispatcher and first look for cached files. On a miss, analyze and align turn the
 * engine's callbacks into suspending calls. persistSingle writes the results with
 * temp-file-then-rename writes, and the returned preview is built from bytes read back from disk.
 * Every path comes from singleFile, laid out as root/profile/scan/angle/name. Each call frees its
 * result bitmaps in a finally block through recycleResults.
 */
package com.melrotor.android.vision

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.melrotor.android.diagnostics.StructuredLogger
import com.melrotor.android.domain.ScanAngle
import com.melrotor.vision.core.android.AndroidScanVisionEngine
import com.melrotor.vision.core.api.AlignmentRequest
import com.melrotor.vision.core.api.ScanView
import com.melrotor.vision.core.api.ScanVisionOptions
import com.melrotor.vision.core.api.ScanVisionResult
import com.melrotor.vision.core.api.VisionStatus

import java.io.File
import java.io.FileOutputStream

import kotlin.coroutines.resume
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the per-scan artifact cache and runs each engine call one at a time behind a mutex.
 */
internal class ScanVisionCoordinator(context: Context, private val logger: StructuredLogger) {
    /**
     * Only the application context is kept, so the engine and file paths are not tied to the
     * caller's Context.
     */
    private val appContext = context.applicationContext
    /**
     * Created when the class is constructed; every cached artifact lives under this directory in
     * noBackupFilesDir.
     */
    private val root = File(appContext.noBackupFilesDir, "scan-vision-artifacts-v2-angle-keyed").apply { mkdirs() }
    /**
     * Holds the temporary input image files that analyze hands to the engine by Uri.
     */
    private val working = File(root, ".working").apply { mkdirs() }
    /**
     * Built on first use by analyze or align; the synchronized lazy gives concurrent first callers
     * one shared engine.
     */
    private val engine by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AndroidScanVisionEngine(appContext) }
    /**
     * Shared by generate, preview and overlay, so only one analysis and its file writes run at a
     * time; existingOutline and deleteProfile do not take it.
     */
    private val mutex = Mutex()

    /**
     * Builds the same path as singleFile but without calling it, so a lookup creates no
     * directories; returns null when the outline was never written.
     */
    fun existingOutline(profileId: String, scanId: String, angle: ScanAngle): ByteArray? =
        File(root, "${safe(profileId)}/${safe(scanId)}/${angle.name.lowercase()}/green-outline.png").takeIf(File::isFile)?.readBytes()

    /**
     * Returns true when the profile has no directory; otherwise returns deleteRecursively, which
     * is false if any entry could not be removed.
     */
    fun deleteProfile(profileId: String): Boolean {
        val target = File(root, safe(profileId))
        if (!target.exists()) return true

        return target.deleteRecursively()
    }

    /**
     * Front-angle shortcut into generate, which returns cached artifacts when both outline files
     * exist.
     */
    suspend fun generateFront(profileId: String, scanId: String, imageBytes: ByteArray): ScanVisionPreview =
        generate(profileId = profileId, scanId = scanId, angle = ScanAngle.FRONT, imageBytes = imageBytes)

    /**
     * Draws the outline of one scan over the corrected photo of another, or over its own photo
     * when both ids are equal; confidence is the lower of the scans used.
     */
    suspend fun overlay(
        profileId: String,
        photoScanId: String,
        photoImageBytes: ByteArray,
        outlineScanId: String,
        outlineImageBytes: ByteArray,
        angle: ScanAngle,
        description: String,
    ): ScanVisionPreview = mutex.withLock {
        // The cache key is only the two scan ids and the angle, so the caller's description always
        // replaces any cached message.
        withContext(Dispatchers.IO) {
            cachedOverlay(profileId, photoScanId, outlineScanId, angle, description)?.let { return@withContext it }
            val photoResult = analyze(photoScanId, angle, photoImageBytes)
            // Declared outside try so the finally block can recycle whatever results were produced
            // before a return or exception.
            var outlineResult: ScanVisionResult? = null

            var alignedResult: ScanVisionResult? = null
            try {
                // A failed photo analysis still stores its corrected image, if the engine gave
                // one, so the base-only preview below can show the photo.
                if (photoResult.status == VisionStatus.FAIL || photoResult.greenOutline == null) {
                    photoResult.correctedImage?.let { writeBitmapAtomic(singleFile(profileId, photoScanId, angle, "corrected-image.png"), it) }
                } else {
                    persistSingle(profileId, photoScanId, angle, photoResult)
                }
                // Read back from disk rather than from the bitmap, which is recycled in finally;
                // null when no corrected image was ever written.
                val photoArtifact = singleFile(profileId, photoScanId, angle, "corrected-image.png")
                    .takeIf { it.isFile }
                    ?.readBytes()

                // Picks one of three outcomes: an untrusted photo, the photo's own outline, or an
                // outline from another scan aligned onto the photo.
                when {
                    photoResult.status == VisionStatus.FAIL || photoResult.greenOutline == null ->
                        overlayBaseOnly(
                            photoScanId,
                            outlineScanId,
                            angle,
                            photoArtifact,
                            "The selected ${angle.label.lowercase()} photo is available, but its geometry is not trusted for overlay alignment.",
                        )

                    // Reached only when greenOutline was non-null, so persistSingle above has just
                    // written green-outline.png and readBytes finds it.
                    photoScanId == outlineScanId ->
                        ScanVisionPreview(
                            currentScanId = photoScanId,
                            previousScanId = outlineScanId,
                            angle = angle,
                            message = description,
                            confidence = photoResult.confidence,
                            currentImagePng = photoArtifact,
                            alignedOutlinePng = singleFile(profileId, photoScanId, angle, "green-outline.png").readBytes(),
                        )

                    else -> {
                        // The second scan is analyzed only when the ids differ, which is why
                        // outlineResult starts as null.
                        val outline = analyze(outlineScanId, angle, outlineImageBytes)
                        outlineResult = outline
                        // A failed outline analysis is not persisted, so a later cachedSingle call
                        // for that scan still misses.
                        if (outline.status != VisionStatus.FAIL && outline.greenOutline != null) persistSingle(profileId, outlineScanId, angle, outline)
                        when {
                            outline.status == VisionStatus.FAIL || outline.greenOutline == null ->
                                overlayBaseOnly(
                                    photoScanId,
                                    outlineScanId,
                                    angle,
                                    photoArtifact,
                                    "The selected outline date has no trusted ${angle.label.lowercase()} outline.",
                                )

                            else -> {
                                // Passes opacity 1f here, while preview keeps align's default of
                                // 0.88f.
                                val aligned = align(outline, photoResult, 1f)
                                alignedResult = aligned
                                val alignedOutline = aligned.alignedOutline
                                // This path uses alignedOutline from the alignment result, while
                                // preview uses overlayImage.
                                if (aligned.status == VisionStatus.FAIL || alignedOutline == null) {
                                    logger.event(
                                        "warn",
                                        "vision",
                                        "${angle.name.lowercase()}_overlay_alignment_unavailable",
                                        aligned.failureReason
                                            ?: "The selected outline could not be aligned to the selected photo.",
                                    )

                                    overlayBaseOnly(
                                        photoScanId,
                                        outlineScanId,
                                        angle,
                                        photoArtifact,
                                        "Unable to align this comparison reliably.",
                                    )
                                } else {
                                    // Named after the outline scan and stored under the photo
                                    // scan's directory, which is exactly where cachedOverlay looks
                                    // on the next call.
                                    val aligned = alignedOutlineFile(profileId, photoScanId, outlineScanId, angle)
                                    writeBitmapAtomic(aligned, alignedOutline)
                                    ScanVisionPreview(
                                        currentScanId = photoScanId,
                                        previousScanId = outlineScanId,
                                        angle = angle,
                                        message = description,
                                        confidence = min(photoResult.confidence, outline.confidence),
                                        currentImagePng = photoArtifact,
                                        alignedOutlinePng = aligned.readBytes(),
                                    )
                                }
                            }
                        }
                    }
                }
            } finally {
                // Runs after every needed PNG has been read into byte arrays, so no bitmap is used
                // after it is recycled.
                recycleResults(photoResult, outlineResult, alignedResult)
            }
        }
    }

    /**
     * Builds a single-scan preview, or a comparison when both previousScanId and
     * previousImageBytes are given; a missing comparison step falls back to a simpler preview.
     */
    suspend fun preview(
        profileId: String,
        currentScanId: String,
        angle: ScanAngle,
        currentImageBytes: ByteArray,
        previousScanId: String?,
        previousImageBytes: ByteArray?,
        comparisonDescription: String,
    ): ScanVisionPreview = mutex.withLock {
        withContext(Dispatchers.IO) {
            // If either previous argument is null, the call is treated as single-scan mode.
            if (previousScanId != null && previousImageBytes != null) {
                cachedComparison(profileId, currentScanId, previousScanId, angle, comparisonDescription)?.let { return@withContext it }
            } else {
                // A cached single preview carries the fixed cachedSingle message, so it is
                // replaced with the caller's description.
                cachedSingle(profileId, currentScanId, angle)?.let { cached ->
                    return@withContext cached.copy(message = comparisonDescription)
                }
            }
            val current = analyze(currentScanId, angle, currentImageBytes)
            var previous: ScanVisionResult? = null
            var aligned: ScanVisionResult? = null
            try {
                // Nothing is persisted for a failed current scan, so the next call analyzes it
                // again.
                if (current.status == VisionStatus.FAIL || current.greenOutline == null) {
                    logger.event("warn", "vision", "current_${angle.name.lowercase()}_outline_unavailable", current.failureReason ?: "Current outline could not be generated.")
                    return@withContext ScanVisionPreview.unavailable("Visual progress is unavailable for this ${angle.label.lowercase()} view. The original photos remain unchanged.", currentScanId, angle)
                }
                persistSingle(profileId, currentScanId, angle, current)
                // Single-scan mode passes comparisonDescription as the message instead of
                // previewFromSingle's default.
                if (previousScanId == null || previousImageBytes == null) {
                    return@withContext previewFromSingle(profileId, currentScanId, angle, current.confidence, comparisonDescription)
                }

                val baseline = analyze(previousScanId, angle, previousImageBytes)
                previous = baseline
                // A failed baseline still returns the current outline, but with previousScanId
                // null and a fixed explanatory message.
                if (baseline.status == VisionStatus.FAIL || baseline.greenOutline == null) {
                    return@withContext previewFromSingle(profileId, currentScanId, angle, current.confidence, "Current ${angle.label.lowercase()} outline is ready. The matching earlier view could not be aligned.")
                }

                persistSingle(profileId, previousScanId, angle, baseline)
                // Uses the default initial opacity of 0.88f.
                val alignmentResult = align(baseline, current)
                aligned = alignmentResult
                val alignedOverlay = alignmentResult.overlayImage
                // When alignment fails, the two scans are shown with their own outline overlays
                // and no comparison image.
                if (alignmentResult.status == VisionStatus.FAIL || alignedOverlay == null) {
                    logger.event("warn", "vision", "${angle.name.lowercase()}_comparison_alignment_unavailable", alignmentResult.failureReason ?: "Previous and current scans could not be aligned.")
                    return@withContext previewFromSameRecordPair(profileId, currentScanId, previousScanId, angle, current.confidence, "Starting and current ${angle.label.lowercase()} scans are shown with their own outlines.")
                }

                // Stored under the current scan and named after the previous scan;
                // cachedComparison needs this file plus both single caches to return a hit.
                val comparison = comparisonFile(profileId, currentScanId, previousScanId, angle)
                writeBitmapAtomic(comparison, alignedOverlay)
                // Confidence comes from the current scan only, unlike overlay, which takes the
                // minimum of its two scans.
                ScanVisionPreview(
                    currentScanId = currentScanId,
                    previousScanId = previousScanId,
                    angle = angle,
                    message = comparisonDescription,
                    confidence = current.confidence,
                    currentOutlinePng = singleFile(profileId, currentScanId, angle, "green-outline.png").readBytes(),
                    outlineOverOriginalPng = singleFile(profileId, currentScanId, angle, "outline-over-original.png").readBytes(),
                    previousOutlineOverOriginalPng = singleFile(profileId, previousScanId, angle, "outline-over-original.png").readBytes(),
                    comparisonOverlayPng = comparison.readBytes(),
                )
            } finally {
                // All three results are freed here, including those of the early returns above.
                recycleResults(current, previous, aligned)
            }
        }
    }

    /**
     * A cache hit returns cachedSingle's fixed message; an unavailable result writes nothing, so a
     * failed scan is analyzed again on each call.
     */
    private suspend fun generate(profileId: String, scanId: String, angle: ScanAngle, imageBytes: ByteArray): ScanVisionPreview = mutex.withLock {
        withContext(Dispatchers.IO) {
            cachedSingle(profileId, scanId, angle)?.let { return@withContext it }
            val result = analyze(scanId, angle, imageBytes)
            try {
                if (result.status == VisionStatus.FAIL || result.greenOutline == null) {
                    logger.event("warn", "vision", "${angle.name.lowercase()}_outline_unavailable", result.failureReason ?: "Person outline could not be generated.")
                    ScanVisionPreview.unavailable("A body outline could not be created from this ${angle.label.lowercase()} photo. The original scan remains available.", scanId, angle)
                } else {
                    persistSingle(profileId, scanId, angle, result)
                    previewFromSingle(profileId, scanId, angle, result.confidence)
                }
            } finally {
                recycleResults(result)
            }
        }
    }

    /**
     * Writes the bytes to a temp file because the engine takes a Uri, then suspends until the
     * engine's callback delivers its result.
     */
    private suspend fun analyze(scanId: String, angle: ScanAngle, bytes: ByteArray): ScanVisionResult {
        // createTempFile adds a unique part after the angle-and-scan prefix, so repeated calls for
        // one scan get distinct files.
        val input = File.createTempFile("${angle.name.lowercase()}-${safe(scanId)}-", ".image", working)
        try {
            input.writeBytes(bytes)
            // The callback resumes only while the coroutine is still active, so a result that
            // arrives after cancellation is not delivered.
            return suspendCancellableCoroutine { continuation ->
                engine.analyzeImage(
                    imageUri = Uri.fromFile(input),
                    options = ScanVisionOptions(
                        testId = "${safe(scanId)}-${angle.name.lowercase()}",
                        maskThreshold = 0.55f,
                        smoothingPasses = 1,
                        minimumComponentPixels = 1_000,
                        outlineThicknessPx = 4,
                        glowRadiusPx = 2,
                        smallGapRadiusPx = 1,
                        runPoseDetection = true,
                        maximumWorkingDimension = 2_160,
                        expectedView = angle.toScanView(),
                    ),
                ) { resolved -> if (continuation.isActive) continuation.resume(resolved) }
            }
        } finally {
            // Runs after the suspension ends, either with a result or with cancellation.
            input.delete()
        }
    }

    /**
     * Turns the engine's alignment callback into a suspending call; initialOpacity defaults to
     * 0.88f unless the caller passes one.
     */
    private suspend fun align(initial: ScanVisionResult, current: ScanVisionResult, initialOpacity: Float = 0.88f): ScanVisionResult =
        suspendCancellableCoroutine { continuation ->
            engine.alignScans(
                AlignmentRequest(initial, current, initialOpacity),
            ) { result ->
                if (continuation.isActive) continuation.resume(result)
            }
        }

    private fun recycleResults(vararg results: ScanVisionResult?) {
        // Results may share bitmap instances, so each one is recycled only once.
        val unique = results.filterNotNull()
            .flatMap { result ->
                listOf(
                    result.correctedImage,
                    result.personMask,
                    result.cleanedMask,
                    result.transparentSilhouette,
                    result.greenOutline,
                    result.outlineOverOriginal,
                    result.outlineOverBlack,
                    result.overlayImage,
                    result.alignedOutline,
                )
            }
            .filterNotNull()
            .distinctBy(System::identityHashCode)
        // After this, no bitmap of the given results may be used again; callers read every needed
        // artifact from disk beforehand.
        unique.forEach { bitmap ->
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * A hit needs both green-outline.png and outline-over-original.png, while the corrected image
     * is optional; confidence is not passed.
     */
    private fun cachedSingle(profileId: String, scanId: String, angle: ScanAngle): ScanVisionPreview? {
        val greenOutline = singleFile(profileId, scanId, angle, "green-outline.png")
        val overlay = singleFile(profileId, scanId, angle, "outline-over-original.png")
        if (!greenOutline.isFile || !overlay.isFile) return null

        return ScanVisionPreview(
            currentScanId = scanId,
            previousScanId = null,
            angle = angle,
            message = "Body outline ready. Complete another scan to unlock visual comparison.",
            currentOutlinePng = greenOutline.readBytes(),
            outlineOverOriginalPng = overlay.readBytes(),
            currentImagePng = singleFile(profileId, scanId, angle, "corrected-image.png")
                .takeIf(File::isFile)
                ?.readBytes(),
        )
    }

    /**
     * Returns the overlay preview from disk when both the corrected photo and the matching outline
     * file exist.
     */
    private fun cachedOverlay(
        profileId: String,
        photoScanId: String,
        outlineScanId: String,
        angle: ScanAngle,
        description: String,
    ): ScanVisionPreview? {
        val photo = singleFile(profileId, photoScanId, angle, "corrected-image.png")

        // For the same scan its own outline is reused; for different scans the aligned file named
        // by alignedOutlineFile is needed.
        val outline = if (photoScanId == outlineScanId) {
            singleFile(profileId, outlineScanId, angle, "green-outline.png")
        } else {
            alignedOutlineFile(profileId, photoScanId, outlineScanId, angle)
        }

        if (!photo.isFile || !outline.isFile) return null

        return ScanVisionPreview(
            currentScanId = photoScanId,
            previousScanId = outlineScanId,
            angle = angle,
            message = description,
            currentImagePng = photo.readBytes(),
            alignedOutlinePng = outline.readBytes(),
        )
    }

    /**
     * Combines the current scan's cached outlines with the previous scan's outline-over-original
     * image and the stored comparison PNG; any missing piece gives null.
     */
    private fun cachedComparison(profileId: String, currentScanId: String, previousScanId: String, angle: ScanAngle, description: String): ScanVisionPreview? {
        val cachedCurrent = cachedSingle(profileId, currentScanId, angle) ?: return null
        val cachedPrevious = cachedSingle(profileId, previousScanId, angle) ?: return null
        val comparison = comparisonFile(profileId, currentScanId, previousScanId, angle)
        if (!comparison.isFile) return null
        return cachedCurrent.copy(
            previousScanId = previousScanId,
            message = description,
            previousOutlineOverOriginalPng = cachedPrevious.outlineOverOriginalPng,
            comparisonOverlayPng = comparison.readBytes(),
        )
    }

    /**
     * Preview with no outline at all; image may be null when no corrected photo was ever written.
     */
    private fun overlayBaseOnly(
        photoId: String,
        outlineId: String,
        angle: ScanAngle,
        image: ByteArray?,
        description: String,
    ): ScanVisionPreview = ScanVisionPreview(
        currentScanId = photoId,
        previousScanId = outlineId,
        angle = angle,
        message = description,
        currentImagePng = image,
    )

    /**
     * Reads files written by persistSingle, and readBytes throws if either file is missing, so
     * callers run it only after persisting a result with an outline.
     */
    private fun previewFromSingle(
        profileId: String,
        scanId: String,
        angle: ScanAngle,
        confidence: Float,
        message: String = "Body outline ready. Complete another scan to unlock visual comparison.",
    ): ScanVisionPreview = ScanVisionPreview(
        currentScanId = scanId,
        previousScanId = null,
        angle = angle,
        message = message,
        confidence = confidence,
        currentOutlinePng = singleFile(profileId, scanId, angle, "green-outline.png").readBytes(),
        outlineOverOriginalPng = singleFile(profileId, scanId, angle, "outline-over-original.png").readBytes(),
    )

    /**
     * Needs outline-over-original.png for both scans on disk; the result has no comparison
     * overlay.
     */
    private fun previewFromSameRecordPair(profileId: String, currentScanId: String, previousScanId: String, angle: ScanAngle, confidence: Float, message: String): ScanVisionPreview =
        ScanVisionPreview(
            currentScanId = currentScanId,
            previousScanId = previousScanId,
            angle = angle,
            message = message,
            confidence = confidence,
            currentOutlinePng = singleFile(profileId, currentScanId, angle, "green-outline.png").readBytes(),
            outlineOverOriginalPng = singleFile(profileId, currentScanId, angle, "outline-over-original.png").readBytes(),
            previousOutlineOverOriginalPng = singleFile(profileId, previousScanId, angle, "outline-over-original.png").readBytes(),
        )

    /**
     * Each bitmap is written only if present, while vision-status.txt is always rewritten with the
     * status, confidence, timing, failure and warnings.
     */
    private fun persistSingle(profileId: String, scanId: String, angle: ScanAngle, result: ScanVisionResult) {
        result.correctedImage?.let { writeBitmapAtomic(singleFile(profileId, scanId, angle, "corrected-image.png"), it) }
        result.greenOutline?.let { writeBitmapAtomic(singleFile(profileId, scanId, angle, "green-outline.png"), it) }
        result.outlineOverOriginal?.let { writeBitmapAtomic(singleFile(profileId, scanId, angle, "outline-over-original.png"), it) }
        result.cleanedMask?.let { writeBitmapAtomic(singleFile(profileId, scanId, angle, "cleaned-mask.png"), it) }
        result.transparentSilhouette?.let { writeBitmapAtomic(singleFile(profileId, scanId, angle, "silhouette.png"), it) }

        // Key=value lines; warnings repeat the warning= key once per entry.
        writeTextAtomic(
            singleFile(profileId, scanId, angle, "vision-status.txt"),
            buildString {
                appendLine("engineVersion=2")
                appendLine("angle=${angle.name}")
                appendLine("status=${result.status.name}")
                appendLine("confidence=${result.confidence}")
                appendLine("totalMs=${result.processingTimeMs.totalMs}")
                result.failureReason?.let { appendLine("failure=$it") }
                result.warnings.forEach { appendLine("warning=$it") }
            },
        )
    }

    /**
     * Writes a PNG to a hidden temp file in the same directory, syncs it to storage, then renames
     * it over the target.
     */
    private fun writeBitmapAtomic(target: File, bitmap: Bitmap) {
        target.parentFile?.mkdirs()

        // The temp file sits next to the target, so the rename stays within one directory.
        val temporary = File(target.parentFile, ".${target.name}.tmp")

        FileOutputStream(temporary).use { stream ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                "vision_png_write_failed"
            }

            // Flushes the bytes to the device before the rename makes the new file visible.
            stream.fd.sync()
        }

        // The old file is deleted first because java.io.File.renameTo is not guaranteed to replace
        // an existing file.
        if (target.exists() && !target.delete()) {
            error("vision_png_replace_failed")
        }

        if (!temporary.renameTo(target)) {
            error("vision_png_move_failed")
        }
    }

    /**
     * Same temp-then-rename order as writeBitmapAtomic, for the status text, without the sync
     * step.
     */
    private fun writeTextAtomic(target: File, text: String) {
        target.parentFile?.mkdirs()

        val temporary = File(target.parentFile, ".${target.name}.tmp")

        temporary.writeText(text)

        if (target.exists() && !target.delete()) {
            error("vision_metadata_replace_failed")
        }

        if (!temporary.renameTo(target)) {
            error("vision_metadata_move_failed")
        }
    }

    /**
     * Creates the scan's angle directory as a side effect, even on cache lookups. For example,
     * profile "a b", scan "s1" and FRONT give root/a_b/s1/front/<name>.
     */
    private fun singleFile(profileId: String, scanId: String, angle: ScanAngle, name: String): File =
        File(root, "${safe(profileId)}/${safe(scanId)}/${angle.name.lowercase()}").apply { mkdirs() }.resolve(name)

    /**
     * For example, current scan "s2", previous scan "s1" and LEFT give
     * root/<profile>/s2/left/comparison-from-s1-left.png.
     */
    private fun comparisonFile(profileId: String, currentScanId: String, previousScanId: String, angle: ScanAngle): File =
        singleFile(profileId, currentScanId, angle, "comparison-from-${safe(previousScanId)}-${angle.name.lowercase()}.png")

    /**
     * Aligned-outline file under the photo scan's directory, named after the outline scan and
     * angle.
     */
    private fun alignedOutlineFile(
        profileId: String,
        photoScanId: String,
        outlineScanId: String,
        angle: ScanAngle,
    ): File = singleFile(
        profileId,
        photoScanId,
        angle,
        "registered-overlay-v1-from-${safe(outlineScanId)}-${angle.name.lowercase()}.png",
    )

    /**
     * The when has no else branch, so a new ScanAngle value will not compile until it is mapped
     * here.
     */
    private fun ScanAngle.toScanView(): ScanView = when (this) {
        ScanAngle.FRONT -> ScanView.FRONT
        ScanAngle.LEFT -> ScanView.LEFT
        ScanAngle.BACK -> ScanView.BACK
        ScanAngle.RIGHT -> ScanView.RIGHT
    }

    /**
     * Replaces each character outside letters, digits, '.', '_' and '-' with '_' and keeps at most
     * 120 characters; for example, "user@x/1" becomes "user_x_1".
     */
    private fun safe(value: String): String = value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
}
