/*
 * Turns four pose frames (front, back, left, right) and a known body height into centimetre
 * circumference estimates with one blended confidence record. estimate indexes the frames by angle
 * and scales each view's pixel widths by that view's own height ratio. It then builds the
 * estimates either from silhouette bands, as ellipse perimeters with a calibration factor, or from
 * a fallback based on shoulder and hip spans. Both paths add warnings and scores to the
 * confidence, and that confidence is stamped on every Measurement. The file also has a coroutine
 * await for Play Services Task and a median helper for lists of doubles.
 */
package com.melrotor.android.scan

import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.BodyCalculations
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.MeasurementSource
import com.melrotor.android.domain.ScanAngle
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import com.google.android.gms.tasks.Task
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Holds no state besides its companion constant, so one instance can serve any number of scans.
 */
class ExperimentalMeasurementEngine {
    fun estimate(profileId: String, scanId: String, heightCm: Double, frames: List<PoseFrame>): MeasurementEstimate {
        // Heights outside 100–250 cm make require throw IllegalArgumentException before any frame
        // is read.
        require(heightCm in 100.0..250.0)
        // associateBy keeps the last frame for each angle, so a repeated angle replaces the
        // earlier frame; an absent angle makes error below throw IllegalStateException with the
        // quoted message.
        val byAngle = frames.associateBy { it.angle }
        val front = byAngle[ScanAngle.FRONT] ?: error("front_view_missing")
        val back = byAngle[ScanAngle.BACK] ?: error("back_view_missing")
        val left = byAngle[ScanAngle.LEFT] ?: error("left_view_missing")
        val right = byAngle[ScanAngle.RIGHT] ?: error("right_view_missing")
        val orderedFrames = listOf(front, back, left, right)
        // The band path needs all three band widths and a positive body height on all four frames;
        // a single missing value sends the whole scan to legacyValues.
        val hasSilhouetteBands = orderedFrames.all { it.chestWidthPx != null && it.waistWidthPx != null && it.silhouetteHipWidthPx != null && it.bodyHeightPx > 0.0 }
        val warnings = mutableListOf<String>().apply {
            orderedFrames.forEach { addAll(it.qualityWarnings) }
            add("Clothing, posture, camera angle, and segmentation can affect photo estimates.")
        }
        // Front and back averages act as body widths and left and right averages as depths, each
        // pixel width times heightCm / bodyHeightPx of its own view.
        val widths = if (hasSilhouetteBands) {
            val frontShoulders = axisAverage(listOf(front, back), { it.shoulderSpanPx }, heightCm)
            val sideShoulders = axisAverage(listOf(left, right), { it.shoulderSpanPx }, heightCm)
            val frontChest = axisAverageNullable(listOf(front, back), { it.chestWidthPx }, heightCm)
            val sideChest = axisAverageNullable(listOf(left, right), { it.chestWidthPx }, heightCm)
            val frontWaist = axisAverageNullable(listOf(front, back), { it.waistWidthPx }, heightCm)
            val sideWaist = axisAverageNullable(listOf(left, right), { it.waistWidthPx }, heightCm)
            val frontHips = axisAverageNullable(listOf(front, back), { it.silhouetteHipWidthPx }, heightCm)
            val sideHips = axisAverageNullable(listOf(left, right), { it.silhouetteHipWidthPx }, heightCm)
            // requireNotNull throws IllegalArgumentException if ShoulderCircumferenceEstimator
            // returns null.
            mapOf(
                BodyArea.SHOULDERS to requireNotNull(ShoulderCircumferenceEstimator.estimate(frontShoulders, sideShoulders)),
                BodyArea.CHEST to calibratedTorsoPerimeter(frontChest, sideChest),
                BodyArea.WAIST to calibratedTorsoPerimeter(frontWaist, sideWaist),
                BodyArea.HIPS to calibratedTorsoPerimeter(frontHips, sideHips),
            ).also {
                warnings += "Accuracy engine V2 used real silhouette bands and a separate height scale for every view."
                warnings += "Torso silhouette circumference calibration ${TORSO_CIRCUMFERENCE_CALIBRATION} applied to chest, waist, and hips."
                // Each pairConsistency value is 1 minus the relative gap between opposing views;
                // for example, six values averaging 0.70 fall under the 0.72 threshold and add the
                // posing warning.
                val viewConsistency = listOf(
                    pairConsistency(front, back) { it.chestWidthPx },
                    pairConsistency(left, right) { it.chestWidthPx },
                    pairConsistency(front, back) { it.waistWidthPx },
                    pairConsistency(left, right) { it.waistWidthPx },
                    pairConsistency(front, back) { it.silhouetteHipWidthPx },
                    pairConsistency(left, right) { it.silhouetteHipWidthPx },
                ).average().coerceIn(0.0, 1.0)
                if (viewConsistency < 0.72) warnings += "Opposing views differ more than expected; square the front/back and side poses on the next scan."
                if (orderedFrames.any { !it.qualityPassed }) {
                    warnings += "One or more views passed with limited quality. Review this scan before treating small changes as progress."
                }
            }
        } else {
            // Fallback for frames without silhouette band widths: estimates come from shoulder and hip spans.
            legacyValues(front, back, left, right, heightCm).also {
                warnings += "Silhouette bands were incomplete, so MelroTor used the previous proportion-based fallback for this scan."
            }
        }
        val primaryConsistency = if (hasSilhouetteBands) {
            listOf(
                pairConsistency(front, back) { it.chestWidthPx },
                pairConsistency(left, right) { it.chestWidthPx },
                pairConsistency(front, back) { it.waistWidthPx },
                pairConsistency(left, right) { it.waistWidthPx },
                pairConsistency(front, back) { it.silhouetteHipWidthPx },
                pairConsistency(left, right) { it.silhouetteHipWidthPx },
            ).average().coerceIn(0.0, 1.0)
        } else {
            0.45
        }
        val landmarkCoverage = orderedFrames.map { it.landmarkCoverage }.average().coerceIn(0.0, 1.0)
        val lightingScore = orderedFrames.map { it.lightingScore }.average().coerceIn(0.0, 1.0)
        val framingScore = if (hasSilhouetteBands) {
            orderedFrames.map { it.framingScore }.average().coerceIn(0.0, 1.0)
        } else {
            // The fallback framing score is the share of views whose body fills at least 60% of
            // the image height, e.g. 3 of 4 views gives 0.75.
            orderedFrames.count { it.bodyHeightPx / it.imageHeight >= 0.60 }.toDouble() / orderedFrames.size
        }
        val silhouetteConfidence = orderedFrames.map { it.silhouetteConfidence }.average().coerceIn(0.0, 1.0)
        val sharpnessScore = orderedFrames.map { it.sharpnessScore }.average().coerceIn(0.0, 1.0)
        val confidence = BodyCalculations.scanConfidence(
            poseCoverage = landmarkCoverage,
            lighting = lightingScore,
            framing = framingScore,
            multiviewCompleteness = orderedFrames.map { it.angle }.distinct().size / 4.0,
            knownHeightCalibration = if (hasSilhouetteBands) 0.86 else 0.72,
        )
        // The weights 0.20, 0.30, 0.18 and 0.32 sum to 1; framing 0.8, consistency 0.9, sharpness
        // 0.7 and silhouette 0.85 give 0.16 + 0.27 + 0.126 + 0.272 = 0.828.
        val qualityScore = if (hasSilhouetteBands) {
            (framingScore * 0.20 + (primaryConsistency * 0.30 + (sharpnessScore * 0.18 + silhouetteConfidence * 0.32))).coerceIn(0.0, 1.0)
        } else {
            confidence.overall
        }
        // Blends 32% quality with 68% base confidence: quality 0.828 and base 0.70 give about
        // 0.265 + 0.476 = 0.741; warnings join the limitations and distinct drops repeats.
        val finalConfidence = confidence.copy(
            overall = (qualityScore * 0.32 + confidence.overall * 0.68).coerceIn(0.0, 1.0),
            limitations = (confidence.limitations + warnings + "Photo estimates are intended for repeatable progress tracking, not medical or tailoring use. Manual corrections remain authoritative.").distinct()
        )
        // Each area gets a fresh random UUID, and values are clamped to 35–220 cm.
        val measurements = widths.map { (area, centimetres) ->
            Measurement(
                UUID.randomUUID().toString(), profileId, scanId, area, centimetres.coerceIn(35.0, 220.0),
                source = MeasurementSource.EXPERIMENTAL_PHOTO_ESTIMATE,
                confidence = finalConfidence.overall,
            )
        }
        return MeasurementEstimate(measurements, finalConfidence, warnings.distinct())
    }

    /**
     * Non-finite and non-positive scaled values are dropped; if none remain, average of the empty
     * list returns NaN.
     */
    private fun axisAverage(frames: List<PoseFrame>, selector: (PoseFrame) -> Double, heightCm: Double): Double =
        frames.map { selector(it) * perViewScale(it, heightCm) }
            .filter { it.isFinite() && it > 0.0 }
            .average()

    /**
     * Frames whose selector returns null are skipped before scaling, so one present view is enough
     * to give a value.
     */
    private fun axisAverageNullable(frames: List<PoseFrame>, selector: (PoseFrame) -> Double?, heightCm: Double): Double =
        frames.mapNotNull { frame -> selector(frame)?.let { it * perViewScale(frame, heightCm) } }
            .filter { it.isFinite() && it > 0.0 }
            .average()

    /**
     * The ellipse perimeter is scaled by 0.67; width 30 and depth 20 give a perimeter of about
     * 79.3, which becomes about 53.1.
     */
    private fun calibratedTorsoPerimeter(width: Double, depth: Double): Double =
        ellipsePerimeter(width, depth) * TORSO_CIRCUMFERENCE_CALIBRATION

    // Ramanujan's second approximation of an ellipse perimeter from its two diameters.
    private fun ellipsePerimeter(width: Double, depth: Double): Double {
        // Each diameter is floored at 1 before halving. For width 30 and depth 20, a = 15, b = 10
        // and h = 25 / 625 = 0.04, so the result is π·25·(1 + 0.12 / (10 + √3.88)) ≈ 79.3.
        val a = width.coerceAtLeast(1.0) / 2.0
        val b = depth.coerceAtLeast(1.0) / 2.0
        val h = (a - b).pow(2) / (a + b).pow(2)
        val clampedH = h.coerceIn(0.0, 1.0)
        return PI * (a + b) * (1.0 + (3.0 * clampedH) / (10.0 + sqrt(4.0 - 3.0 * clampedH)))
    }

    private fun legacyValues(
        front: PoseFrame,
        back: PoseFrame,
        left: PoseFrame,
        right: PoseFrame,
        heightCm: Double,
    ): Map<BodyArea, Double> {
        val images = listOf(front, back, left, right)
        val averagePx = images.map { it.bodyHeightPx }.average()
        // Unlike the band path, one scale from the mean body height of all four views applies to
        // every view.
        val scale = heightCm / averagePx
        val shoulderFrontWidth = ((front.shoulderSpanPx + back.shoulderSpanPx) / 2.0) * scale
        val shoulderSideDepth = ((left.shoulderSpanPx + right.shoulderSpanPx) / 2.0) * scale
        val hipFrontWidth = ((front.hipSpanPx + back.hipSpanPx) / 2.0) * scale
        val hipSideDepth = ((left.hipSpanPx + right.hipSpanPx) / 2.0) * scale
        val shoulders = requireNotNull(ShoulderCircumferenceEstimator.estimate(shoulderFrontWidth, shoulderSideDepth))
        return mapOf(
            BodyArea.SHOULDERS to shoulders,
            BodyArea.CHEST to ellipsePerimeter(shoulderFrontWidth * 0.82, shoulderSideDepth * 0.88),
            BodyArea.WAIST to ellipsePerimeter(hipFrontWidth * 0.78, hipSideDepth * 0.76),
            BodyArea.HIPS to calibratedTorsoPerimeter(hipFrontWidth, hipSideDepth),
        )
    }

    private fun pairConsistency(
        first: PoseFrame,
        second: PoseFrame,
        selector: (PoseFrame) -> Double?,
    ): Double {
        // Only the ratio between views matters, so a fixed 100 stands in for height; a null width
        // returns 0.0, counting as full disagreement.
        val a = selector(first)?.let { it * perViewScale(first, 100.0) } ?: return 0.0
        val b = selector(second)?.let { it * perViewScale(second, 100.0) } ?: return 0.0
        val reference = maxOf(a, b).takeIf { it > 0.0 } ?: return 0.0
        // For example, scaled widths 40 and 36 give 1 − 4 / 40 = 0.9.
        return (1.0 - abs(a - b) / reference).coerceIn(0.0, 1.0)
    }

    /**
     * A non-positive body height throws IllegalStateException with a message built from the
     * lowercase angle name, e.g. front_body_height_invalid.
     */
    private fun perViewScale(frame: PoseFrame, heightCm: Double): Double = if (frame.bodyHeightPx > 0.0) {
        heightCm / frame.bodyHeightPx
    } else error("${frame.angle.name.lowercase()}_body_height_invalid")

    private companion object {
        const val TORSO_CIRCUMFERENCE_CALIBRATION = 0.67
    }
}

/**
 * Resumes with the task's result on success, rethrows its exception on failure, and cancels the
 * coroutine if the task is cancelled.
 */
internal suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { result -> continuation.resume(result) }
    addOnFailureListener { error -> continuation.resumeWithException(error) }
    addOnCanceledListener { continuation.cancel() }
}

/**
 * Sorts a copy of the list. [2, 9, 4] sorts to [2, 4, 9] and gives 4, while [1, 3, 5, 7] averages
 * 3 and 5 to give 4. An empty list indexes −1 and throws.
 */
internal fun List<Double>.median(): Double {
    val sorted = sorted()
    val middle = sorted.size / 2
    return if (sorted.size % 2 == 0) {
        (sorted[middle - 1] + sorted[middle]) / 2.0
    } else {
        sorted[middle]
    }
}
