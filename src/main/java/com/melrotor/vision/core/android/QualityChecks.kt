/*
 * Judges whether a cleaned person mask and its pose landmarks are good enough to use. Hard
 * failures return at once with an empty warning list: no foreground, a primary region that is too
 * small, or a large second region. Otherwise soft checks add warnings for edge cropping, missing
 * feet or head landmarks, and torso tilt.
 */
package com.melrotor.vision.core.android

import com.melrotor.vision.core.algorithm.BinaryMask
import com.melrotor.vision.core.api.PosePoint

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max

internal object QualityChecks {
    data class Result(val warnings: List<String>, val hardFailure: String? = null)

    fun evaluate(
        mask: BinaryMask,
        componentSizes: List<Int>,
        landmarks: List<PosePoint>,
        minimumComponentPixels: Int,
    ): Result {
        val warnings = mutableListOf<String>()
        /**
         * A null bounds result is taken to mean the mask has no foreground.
         */
        val bounds = mask.bounds() ?: return Result(emptyList(), "No usable person was detected")
        val primary = componentSizes.firstOrNull() ?: 0
        /**
         * The primary region must reach both the configured minimum and 0.8% of the image; for
         * example, a 1000x1000 mask needs 8000 pixels.
         */
        if (primary < minimumComponentPixels || primary < mask.width * mask.height * 0.008) {
            return Result(emptyList(), "Segmentation confidence was too low for a trustworthy outline")
        }
        val secondary = componentSizes.getOrNull(1) ?: 0
        /**
         * A second region fails only when it exceeds both the minimum and a quarter of the
         * primary, e.g. 12,000 against a 40,000 primary.
         */
        if (secondary > minimumComponentPixels && secondary > primary * 0.25) {
            return Result(emptyList(), "More than one significant person-shaped foreground region was detected")
        }

        /**
         * Each margin is 1.2% of its dimension but at least 2 px; a width of 1000 gives 12.
         */
        val margin = max(2, (mask.width * 0.012).toInt())
        val verticalMargin = max(2, (mask.height * 0.012).toInt())
        if (bounds.top <= verticalMargin) warnings += "Head or hair may be cropped"
        if (bounds.bottomExclusive >= mask.height - verticalMargin) warnings += "Feet may be cropped"
        if (bounds.left <= margin || bounds.rightExclusive >= mask.width - margin) warnings += "Person is too close to an image edge"

        if (landmarks.isEmpty()) {
            warnings += "Pose landmarks were unavailable; full-body quality checks are limited"
            return Result(warnings)
        }

        val requiredFeet = listOf("LEFT_ANKLE", "RIGHT_ANKLE", "LEFT_FOOT_INDEX", "RIGHT_FOOT_INDEX")
        /**
         * Absent landmarks count as confidence 0, and at least two of the four foot points must
         * reach 0.45.
         */
        val feetConfidence = requiredFeet.count { name -> landmarks.firstOrNull { it.type == name }?.confidence.orZero() >= 0.45f }
        if (feetConfidence < 2) warnings += "Feet missing or low confidence"

        val head = landmarks.firstOrNull { it.type == "NOSE" }
        if (head == null || head.confidence < 0.45f) warnings += "Head landmark missing or low confidence"

        val shoulders = midpoint(landmarks.point("LEFT_SHOULDER"), landmarks.point("RIGHT_SHOULDER"))
        val hips = midpoint(landmarks.point("LEFT_HIP"), landmarks.point("RIGHT_HIP"))
        if (shoulders != null && hips != null) {
            // atan2(dx, dy) measures the shoulder-to-hip line from the vertical. A 10 px
            // horizontal offset over 50 px of vertical drop gives about 11.3 degrees, which
            // triggers the warning.
            val angle = Math.toDegrees(atan2((hips.first - shoulders.first).toDouble(), (hips.second - shoulders.second).toDouble()))
            if (abs(angle) > 10) warnings += "Body is significantly tilted (${"%.1f".format(angle)} degrees)"
        }

        return Result(warnings)
    }

    private fun List<PosePoint>.point(type: String): PosePoint? = firstOrNull { it.type == type }
    /**
     * Both sides need confidence of at least 0.35; otherwise null is returned and the tilt check
     * is skipped.
     */
    private fun midpoint(left: PosePoint?, right: PosePoint?): Pair<Float, Float>? = if (left == null || right == null || left.confidence < 0.35f || right.confidence < 0.35f) null else (left.x + right.x) / 2f to (left.y + right.y) / 2f
    private fun Float?.orZero() = this ?: 0f
}
