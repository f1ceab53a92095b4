package com.melrotor.android.scan.calibration

import android.graphics.Bitmap
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

internal fun ensureArgb8888(source: Bitmap): Bitmap =
    if (source.config == Bitmap.Config.ARGB_8888 && source.config != Bitmap.Config.HARDWARE) {
        source
    } else {
        source.copy(Bitmap.Config.ARGB_8888, false)
    }

internal fun coordinate(point: Any?, methodName: String): Double =
    MediaPipeLandmarkAdapter.coordinate(point, methodName)

internal fun confidenceOf(point: Any): Double =
    MediaPipeLandmarkAdapter.confidence(point)

internal fun averageFinite(values: List<Double>): Double? =
    values.filter { it.isFinite() }.takeIf(List<Double>::isNotEmpty)?.average()

/** Middle value of the finite entries, or null when there are none. */
internal fun median(values: List<Double>): Double? {
    val sorted = values.filter { it.isFinite() }.sorted()
    if (sorted.isEmpty()) return null
    val middle = sorted.size / 2
    // An even count averages the two middle entries; [1, 2, 3, 4] gives 2.5.
    return if (sorted.size % 2 == 0) (sorted[middle - 1] + sorted[middle]) / 2.0 else sorted[middle]
}

/** Maps a percentage disagreement between two measurements to a score; unknown gets a neutral value. */
internal fun agreementScore(percent: Double?): Double =
    when {
        percent == null -> 0.65
        percent <= 4.0 -> 1.0
        percent <= 8.0 -> 0.88
        percent <= 14.0 -> 0.68
        percent <= 22.0 -> 0.45
        else -> 0.20
    }

internal fun measurementConfidence(
    widthConfidences: List<Double>,
    depthConfidences: List<Double>,
    scanQuality: Double,
    widthAgreementPercent: Double?,
    depthAgreementPercent: Double?,
): Double {
    val worstWidth = averageFinite(widthConfidences) ?: 0.0
    val worstDepth = averageFinite(depthConfidences) ?: 0.0
    val agreement = (agreementScore(widthAgreementPercent) + agreementScore(depthAgreementPercent)) / 2.0
    // Width and depth averages weigh 30% each; scan quality and agreement weigh 20% each.
    val combined = worstWidth * 0.30 + worstDepth * 0.30 + scanQuality * 0.20 + agreement * 0.20
    val best = (widthConfidences + depthConfidences).filter { it.isFinite() }.maxOrNull() ?: 0.0
    // Capped by the weighted blend and at 0.08 above the best single confidence, never above 0.90;
    // best 0.50 caps the result at 0.58.
    return minOf(combined.coerceIn(0.0, 1.0), (best + 0.08).coerceIn(0.0, 0.90))
}

/** JSON value for a finite number, or [JSONObject.NULL] otherwise. */
fun finiteOrNull(value: Double?): Any = if (value != null && value.isFinite()) value else JSONObject.NULL

/**
 * Takes a 0..1 fraction; 0.873 prints as "87.3%".
 */
internal fun formatPercent(value: Double): String = "%.1f%%".format(Locale.US, value.coerceIn(0.0, 1.0) * 100.0)

internal fun formatNullable(value: Double?): String =
    value?.takeIf(Double::isFinite)?.let { "%.2f".format(Locale.US, it) } ?: "withheld"

internal fun point(raw: Any): Point3 =
    Point3(coordinate(raw, "x"), coordinate(raw, "y"), coordinate(raw, "z"))

internal fun distance(a: Point3, b: Point3): Double =
    if (listOf(a.x, a.y, a.z, b.x, b.y, b.z).all(Double::isFinite)) {
        sqrt((a.x - b.x).pow(2) + (a.y - b.y).pow(2) + (a.z - b.z).pow(2))
    } else {
        Double.NaN
    }

internal fun midpoint(a: Point3, b: Point3): Point3 =
    Point3((a.x + b.x) / 2.0, (a.y + b.y) / 2.0, (a.z + b.z) / 2.0)

internal fun scaledDistance(a: Any, b: Any, scale: Double): Double? =
    distance(point(a), point(b)).timesOrNull(scale)

/**
 * Out-of-range indices and non-finite coordinates are skipped; NaN when nothing is left.
 */
internal fun averageCoordinate(points: List<*>, indices: IntArray, methodName: String): Double =
    indices.filter { it in points.indices }
        .map { coordinate(points[it], methodName) }
        .filter(Double::isFinite)
        .takeIf(List<Double>::isNotEmpty)
        ?.average() ?: Double.NaN

/**
 * Negative or non-finite products become null, so a NaN distance in scaledDistance yields null.
 */
internal fun Double.timesOrNull(other: Double): Double? = (this * other).takeIf { it.isFinite() && it >= 0.0 }

/** Ramanujan's approximation of an ellipse perimeter from its full width and depth. */
internal fun ellipseCircumference(fullWidthInches: Double?, fullDepthInches: Double?): Double? {
    val x = fullWidthInches ?: return null
    val y = fullDepthInches ?: return null
    if (!x.isFinite() || !y.isFinite() || x <= 0.0 || y <= 0.0) return null
    val a = x / 2.0
    val b = y / 2.0
    // For width 10 and depth 6, a=5 and b=3, giving about 25.52.
    return Math.PI * (3.0 * (a + b) - sqrt((3.0 * a + b) * (a + 3.0 * b)))
}

internal fun sideAgreementPercent(right: MaskGeometry?, left: MaskGeometry?): Double? {
    if (right == null || left == null) return null
    val values = listOf(
        right.chestWidthInches to left.chestWidthInches,
        right.waistWidthInches to left.waistWidthInches,
        right.hipWidthInches to left.hipWidthInches,
    ).mapNotNull { (a, b) ->
        if (a == null || b == null || a <= 0.0 || b <= 0.0) {
            null
        } else {
            // Pairs with a missing or non-positive side are dropped; null when none remain.
            abs(a - b) / ((a + b) / 2.0) * 100.0
        }
    }
    return averageFinite(values)
}

internal fun pairAgreementPercent(first: Double?, second: Double?): Double? {
    if (first == null || second == null || first <= 0.0 || second <= 0.0) {
        return null
    }
    // Difference relative to the mean of both values; 10 and 12 give 2/11, about 18.18%.
    return abs(first - second) / ((first + second) / 2.0) * 100.0
}

internal fun format(value: Double): String = "%.3f".format(Locale.US, value)
