/*
 * Turns pose landmarks into weighted body anchors, then estimates the scale, rotation and
 * translation that carry one frame's anchors onto another's. fromPoseLandmarks keeps confident,
 * finite landmarks and adds shoulder, pelvis and torso midpoints. estimate pairs anchors by name
 * and runs a weighted least-squares fit. It then refits twice with outlier damping and checks
 * scale, rotation and residual. A failed check yields an identity transform with zero confidence
 * and one reason string. apply maps a point through either transform form.
 */
package com.melrotor.vision.core.algorithm

import com.melrotor.vision.core.api.PosePoint
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object AlignmentEstimator {
    data class AnchorSpec(
        val name: String,
        val weight: Double,
        val region: BodyAnchorRegion,
    )

    data class PointPair(
        val name: String,
        val source: FloatPoint,
        val target: FloatPoint,
        val baseWeight: Double,
        val region: BodyAnchorRegion,
    )

    data class RawFit(
        val scale: Double,
        val translateX: Double,
        val translateY: Double,
        val rotationRadians: Double,
    )

    /**
     * The order of this list fixes the order in which raw anchors are appended, and each weight
     * here becomes part of a pair's base weight in estimate.
     */
    private val rawSpecs = listOf(
        AnchorSpec("LEFT_SHOULDER", 1.10, BodyAnchorRegion.UPPER),
        AnchorSpec("RIGHT_SHOULDER", 1.10, BodyAnchorRegion.UPPER),
        AnchorSpec("LEFT_HIP", 1.35, BodyAnchorRegion.MIDDLE),
        AnchorSpec("RIGHT_HIP", 1.35, BodyAnchorRegion.MIDDLE),
        AnchorSpec("LEFT_KNEE", 1.00, BodyAnchorRegion.LOWER),
        AnchorSpec("RIGHT_KNEE", 1.00, BodyAnchorRegion.LOWER),
        AnchorSpec("LEFT_ANKLE", 1.15, BodyAnchorRegion.LOWER),
        AnchorSpec("RIGHT_ANKLE", 1.15, BodyAnchorRegion.LOWER),
    )

    /**
     * Used both to filter incoming landmarks and to count raw pairs in estimate, so derived
     * midpoints never count toward MIN_RAW_SHARED_ANCHORS.
     */
    private val rawNames = rawSpecs.mapTo(mutableSetOf()) { it.name }
    private const val MIN_LANDMARK_CONFIDENCE = 0.45f
    private const val MIN_RAW_SHARED_ANCHORS = 4
    private const val MIN_TRUSTED_SCALE = 0.40
    private const val MAX_TRUSTED_SCALE = 2.50
    private const val MAX_ABS_ROTATION_DEGREES = 15.0

    fun fromPoseLandmarks(points: List<PosePoint>): BodyAnchors {
        // Landmarks with non-finite coordinates or confidence below 0.45 are dropped, and when a
        // type appears more than once only the most confident copy survives.
        val byType = points
            .filter { point ->
                point.type in rawNames &&
                    point.x.isFinite() &&
                    point.y.isFinite() &&
                    point.confidence.isFinite() &&
                    point.confidence >= MIN_LANDMARK_CONFIDENCE
            }
            .groupBy { it.type }
            .mapValues { (_, value) -> value.maxBy { it.confidence } }
        val anchors = mutableListOf<WeightedBodyAnchor>()
        // Iterating the specs rather than the input gives a fixed anchor order and attaches each
        // spec's weight and region; absent landmarks are simply skipped.
        for (spec in rawSpecs) {
            val point = byType[spec.name] ?: continue
            anchors.add(
                WeightedBodyAnchor(
                    name = spec.name,
                    point = FloatPoint(point.x.toDouble(), point.y.toDouble()),
                    confidence = point.confidence.toDouble().coerceIn(0.0, 1.0),
                    weight = spec.weight,
                    region = spec.region,
                ),
            )
        }
        // Must run after the raw anchors are added, because addMidpoint looks its two inputs up in
        // this list.
        anchors.addMidpoint("SHOULDER_CENTER", "LEFT_SHOULDER", "RIGHT_SHOULDER", weight = 1.45, region = BodyAnchorRegion.UPPER)
        anchors.addMidpoint("PELVIS_CENTER", "LEFT_HIP", "RIGHT_HIP", weight = 1.65, region = BodyAnchorRegion.MIDDLE)
        // TORSO_CENTER needs both midpoints, so it exists only when all four shoulder and hip
        // landmarks passed the filter.
        val shoulder = anchors.firstOrNull { it.name == "SHOULDER_CENTER" }
        val pelvis = anchors.firstOrNull { it.name == "PELVIS_CENTER" }
        if (shoulder != null && pelvis != null) {
            anchors.add(
                WeightedBodyAnchor(
                    name = "TORSO_CENTER",
                    point = FloatPoint(
                        (shoulder.point.x + pelvis.point.x) / 2.0,
                        (shoulder.point.y + pelvis.point.y) / 2.0,
                    ),
                    confidence = minOf(shoulder.confidence, pelvis.confidence),
                    weight = 1.55,
                    region = BodyAnchorRegion.MIDDLE,
                ),
            )
        }
        return BodyAnchors(anchors)
    }

    fun estimate(previous: BodyAnchors, current: BodyAnchors): AlignmentTransform {
        // If a name repeats in current, associateBy keeps the last anchor with that name.
        val currentByName = current.points.associateBy { it.name }
        val pairs = previous.points.mapNotNull { source ->
            val target = currentByName[source.name] ?: return@mapNotNull null
            // Squaring the weaker confidence penalises uncertain pairs sharply: confidences 0.9
            // and 0.8 with hip weights 1.35 give 0.8 × 0.8 × 1.35 = 0.864.
            val sharedConfidence = minOf(source.confidence, target.confidence)
            PointPair(
                name = source.name,
                source = source.point,
                target = target.point,
                baseWeight = sharedConfidence * sharedConfidence * ((source.weight + target.weight) / 2.0),
                region = source.region,
            )
        }
        val rawCount = pairs.count { it.name in rawNames }
        val regionCount = pairs.map { it.region }.toSet().size
        // Needs at least four raw landmark pairs and at least one pair from every BodyAnchorRegion
        // entry before any fit is tried.
        if (rawCount < MIN_RAW_SHARED_ANCHORS || regionCount < BodyAnchorRegion.entries.size) {
            return unreliable("Insufficient reliable shared pose landmarks for body registration")
        }

        var weights = pairs.map { it.baseWeight }
        var fit = fit(pairs, weights) ?: return unreliable("Shared pose landmark geometry is degenerate")
        // Two refit passes that damp pairs whose residual exceeds the spread-based threshold.
        repeat(2) {
            // Spread is the weighted RMS distance of the targets from their weighted centroid,
            // recomputed with the current weights on each pass.
            val spread = targetSpread(pairs, weights)
            if (!spread.isFinite() || spread < 5.0) {
                return unreliable("Shared pose landmark geometry is too small for reliable alignment")
            }
            // With spread 100 the threshold is 8; a pair with residual 16 gets factor 0.5, so its
            // weight drops to a quarter. With spread 20 the floor of 2 applies instead of 1.6.
            val threshold = max(2.0, spread * 0.08)
            weights = pairs.map { pair ->
                val residual = distance(apply(pair.source, fit), pair.target)
                val factor = if (residual <= threshold) 1.0 else threshold / residual
                pair.baseWeight * factor * factor
            }
            fit = fit(pairs, weights) ?: return unreliable("Shared pose landmark geometry is degenerate")
        }

        val scale = fit.scale
        // These checks run only after both refit passes, so they judge the damped fit.
        if (scale < MIN_TRUSTED_SCALE || scale > MAX_TRUSTED_SCALE) {
            return unreliable("Body scale difference is outside the reliable registration range")
        }
        val rotationDegrees = Math.toDegrees(fit.rotationRadians)
        if (abs(rotationDegrees) > MAX_ABS_ROTATION_DEGREES) {
            return unreliable("Body-axis rotation is outside the reliable registration range")
        }
        val spread = targetSpread(pairs, weights)
        // Dividing by spread makes the residual scale-free: an RMS of 6 with spread 100 gives
        // 0.06, under the 0.08 warning level.
        val disagreement = weightedRmsResidual(pairs, weights, fit) / spread
        if (!disagreement.isFinite() || disagreement > 0.20) {
            return unreliable("Shared pose landmarks do not agree on a reliable body registration")
        }

        val warnings = buildList {
            if (rawCount < 6) add("Body registration uses a limited set of shared pose landmarks")
            if (disagreement > 0.08) add("Body registration contains modest landmark disagreement")
        }
        // Damped weights are ignored here; evidence compares base weights with the previous
        // frame's anchor weights, so low confidences lower the ratio.
        val baseWeight = pairs.sumOf { it.baseWeight }
        val maxWeight = pairs.sumOf { pair -> previous.points.first { it.name == pair.name }.weight }
        // Coverage saturates at six raw pairs, so four pairs give 0.667.
        val coverageScore = (rawCount / 6.0).coerceIn(0.0, 1.0)
        val geometryScore = (1.0 - disagreement / 0.20).coerceIn(0.0, 1.0)
        val evidenceScore = (baseWeight / maxWeight).coerceIn(0.0, 1.0)
        // With eight raw pairs, evidence 0.7 and disagreement 0.05, this is 0.30 + 0.25 + 0.175 +
        // 0.15 = 0.875. Reaching here needs four raw pairs, so the result is at least about 0.467.
        val confidence = (0.30 + 0.25 * coverageScore + 0.25 * evidenceScore + 0.20 * geometryScore)
            .coerceIn(0.0, 1.0)
        return AlignmentTransform(
            scale = fit.scale,
            translateX = fit.translateX,
            translateY = fit.translateY,
            rotationDegrees = rotationDegrees,
            confidence = confidence,
            warnings = warnings,
        )
    }

    /**
     * The public transform stores degrees, so they are converted back to radians before the shared
     * mapping.
     */
    fun apply(point: FloatPoint, transform: AlignmentTransform): FloatPoint =
        apply(point, RawFit(transform.scale, transform.translateX, transform.translateY, Math.toRadians(transform.rotationDegrees)))

    /**
     * Rotates about the origin, then scales, then translates, which is the same model fit solves
     * for.
     */
    private fun apply(point: FloatPoint, fit: RawFit): FloatPoint {
        val cosAngle = cos(fit.rotationRadians)
        val sinAngle = sin(fit.rotationRadians)
        return FloatPoint(
            x = fit.scale * (point.x * cosAngle - point.y * sinAngle) + fit.translateX,
            y = fit.scale * (point.x * sinAngle + point.y * cosAngle) + fit.translateY,
        )
    }

    // Weighted least-squares similarity transform (scale, rotation, translation) from source to target.
    private fun fit(pairs: List<PointPair>, weights: List<Double>): RawFit? {
        // Centres both point sets on their weighted centroids. The weighted dot and cross sums of
        // the centred vectors give the angle as atan2(cross, dot). The scale is their length
        // divided by the source's weighted squared norm, and the translation moves the transformed
        // source centroid onto the target centroid.
        val sumWeight = weights.sum()
        // A zero, negative or non-finite weight sum would make the centroids undefined, so the fit
        // is refused.
        if (!sumWeight.isFinite() || sumWeight <= 0.0) return null
        val sourceCenter = FloatPoint(
            x = pairs.indices.sumOf { index -> pairs[index].source.x * weights[index] } / sumWeight,
            y = pairs.indices.sumOf { index -> pairs[index].source.y * weights[index] } / sumWeight,
        )
        val targetCenter = FloatPoint(
            x = pairs.indices.sumOf { index -> pairs[index].target.x * weights[index] } / sumWeight,
            y = pairs.indices.sumOf { index -> pairs[index].target.y * weights[index] } / sumWeight,
        )
        var dot = 0.0
        var cross = 0.0
        var sourceNorm = 0.0
        pairs.forEachIndexed { index, pair ->
            val sx = pair.source.x - sourceCenter.x
            val sy = pair.source.y - sourceCenter.y
            val tx = pair.target.x - targetCenter.x
            val ty = pair.target.y - targetCenter.y
            val weight = weights[index]
            dot += weight * (sx * tx + sy * ty)
            cross += weight * (sx * ty - sy * tx)
            sourceNorm += weight * (sx * sx + sy * sy)
        }
        // A near-zero source norm means the source points almost coincide, leaving rotation and
        // scale undetermined.
        if (!sourceNorm.isFinite() || sourceNorm <= 1.0e-6) return null
        val scale = hypot(dot, cross) / sourceNorm
        val angle = atan2(cross, dot)
        // Scale reaches zero when dot and cross both vanish, for example when the centred targets
        // all sit at their centroid.
        if (!scale.isFinite() || !angle.isFinite() || scale <= 0.0) return null
        val cosAngle = cos(angle)
        val sinAngle = sin(angle)
        val translateX = targetCenter.x - scale * (cosAngle * sourceCenter.x - sinAngle * sourceCenter.y)
        val translateY = targetCenter.y - scale * (sinAngle * sourceCenter.x + cosAngle * sourceCenter.y)
        if (!translateX.isFinite() || !translateY.isFinite()) return null
        return RawFit(scale, translateX, translateY, angle)
    }

    private fun weightedRmsResidual(pairs: List<PointPair>, weights: List<Double>, fit: RawFit): Double {
        val sumWeight = weights.sum()
        // Returning infinity makes the caller's disagreement check fail.
        if (sumWeight <= 0.0) return Double.POSITIVE_INFINITY
        val squaredResidual = pairs.indices.sumOf { index ->
            val mapped = apply(pairs[index].source, fit)
            val dx = mapped.x - pairs[index].target.x
            val dy = mapped.y - pairs[index].target.y
            weights[index] * (dx * dx + dy * dy)
        }
        return sqrt(squaredResidual / sumWeight)
    }

    private fun targetSpread(pairs: List<PointPair>, weights: List<Double>): Double {
        val sumWeight = weights.sum()
        // Returning zero makes the caller's minimum spread check reject the geometry.
        if (sumWeight <= 0.0) return 0.0
        val centerX = pairs.indices.sumOf { pairs[it].target.x * weights[it] } / sumWeight
        val centerY = pairs.indices.sumOf { pairs[it].target.y * weights[it] } / sumWeight
        val variance = pairs.indices.sumOf { index ->
            val dx = pairs[index].target.x - centerX
            val dy = pairs[index].target.y - centerY
            weights[index] * (dx * dx + dy * dy)
        } / sumWeight
        // The max guards against a tiny negative variance from rounding before sqrt.
        return sqrt(max(0.0, variance))
    }

    /**
     * Identity scale, zero shift and zero rotation with zero confidence, carrying the single
     * failure reason.
     */
    private fun unreliable(reason: String): AlignmentTransform =
        AlignmentTransform(1.0, 0.0, 0.0, 0.0, 0.0, listOf(reason))

    private fun MutableList<WeightedBodyAnchor>.addMidpoint(
        name: String,
        a: String,
        b: String,
        weight: Double,
        region: BodyAnchorRegion,
    ) {
        // If either named anchor is missing, nothing is added.
        val first = firstOrNull { it.name == a } ?: return
        val second = firstOrNull { it.name == b } ?: return
        add(
            WeightedBodyAnchor(
                name = name,
                point = FloatPoint((first.point.x + second.point.x) / 2.0, (first.point.y + second.point.y) / 2.0),
                confidence = min(first.confidence, second.confidence),
                weight = weight,
                region = region,
            ),
        )
    }

    private fun distance(a: FloatPoint, b: FloatPoint): Double =
        hypot(a.x - b.x, a.y - b.y)
}
