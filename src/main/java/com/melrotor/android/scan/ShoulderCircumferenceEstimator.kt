package com.melrotor.android.scan

import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Estimates shoulder circumference from the shoulder width (front/back plane)
 * and the shoulder depth (side plane). The shoulder cross-section is modelled
 * as an ellipse whose half-axes are half the measurements; its perimeter is taken
 * with Ramanujan's approximation:
 *
 * C = π · (a + b) · [1 + 3h / (10 + sqrt(4 − 3h))]
 *
 * where h = ((a − b) / (a + b))², clamped to [0, 1].
 * Returns null when either measurement is missing, non-finite or non-positive.
 */
object ShoulderCircumferenceEstimator {
    fun estimate(frontBackWidth: Double?, sideDepth: Double?): Double? {
        val width = frontBackWidth?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        val depth = sideDepth?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        val a = width / 2.0
        val b = depth / 2.0
        // For positive a and b the ratio is already in [0, 1). The clamp only absorbs rounding, so
        // sqrt(4 − 3h) never gets a negative argument.
        val h = ((a - b).pow(2) / (a + b).pow(2)).coerceIn(0.0, 1.0)
        // With width 40 and depth 20, a = 20, b = 10 and h = 1/9. C ≈ π·30·1.02797 ≈ 96.88.
        return PI * (a + b) * (1.0 + (3.0 * h) / (10.0 + sqrt(4.0 - 3.0 * h)))
    }
}
