/*
 * Estimates chest, waist, abdomen and hip circumferences from a front and a side body observation,
 * and reports how far each estimate can be trusted. evaluate first derives one cross-view
 * reference span, the pose shoulder-to-ankle span or else the silhouette height, and divides every
 * view's band widths by that view's own reference. When a usable known height is given, it then
 * converts pixels to centimetres from the silhouette span. Each level picks a depth from the side
 * views (a primary depth, a tolerated lower-torso depth or a plain silhouette fallback) and joins
 * width and depth in an ellipse perimeter, taking minimums over the confidence sources. Without a
 * known height, a sweep over fixed assumed heights gives inch estimates instead.
 */
package com.melrotor.android.scan.experimental.engine9

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Holds no mutable state; each call depends only on its arguments and the constants below.
 */
object Engine9ParityEvaluator {

    /**
     * Number of views, a front plus one side, needed before a level can be measured or contour
     * evidence counts as cross-view.
     */
    private const val REQUIRED_VIEW_COUNT = 2
    /**
     * Minimum measurement reliability for a level with a selected depth to be reported as PASS
     * rather than WARN.
     */
    private const val MIN_AUTHORITATIVE_RELIABILITY = 0.80
    /**
     * Both views' pose confidence must reach this for the pose reference span to be chosen; below
     * it the segmentation span is tried.
     */
    private const val STRONG_POSE_REFERENCE_CONFIDENCE = 0.80
    /**
     * Multiplies the weaker silhouette confidence when the segmentation span is the reference,
     * e.g. 0.85 becomes 0.765.
     */
    private const val SEGMENTATION_FALLBACK_CONFIDENCE_PENALTY = 0.90
    /**
     * Inclusive range for front reference span divided by side reference span; outside it
     * normalization is reported unavailable.
     */
    private const val MIN_CROSS_VIEW_SCALE_FACTOR = 0.40
    private const val MAX_CROSS_VIEW_SCALE_FACTOR = 2.50
    /**
     * Inclusive range of side-to-front normalized width ratio for a depth to count as primary,
     * e.g. 0.24 / 0.30 = 0.8 passes.
     */
    private const val MIN_DEPTH_TO_WIDTH_RATIO = 0.35
    private const val MAX_DEPTH_TO_WIDTH_RATIO = 1.35
    /**
     * Relative difference between normalized front and side widths above which the fallback result
     * carries a shape warning.
     */
    private const val SHAPE_DISAGREEMENT_FLOOR = 0.40
    /**
     * Reported as the normalized reference span; widths are divided by their view's reference, so
     * the reference itself becomes 1.
     */
    private const val NORMALIZED_REFERENCE_SPAN = 1.0
    /**
     * Scale method tag written only by applyKnownHeightScale; scaleConfidence returns 0 for any
     * observation not tagged with it.
     */
    private const val FULL_BODY_SCALE_METHOD = "FULL_BODY_SILHOUETTE_HEIGHT"
    /**
     * Largest relative difference allowed between the first two side depth candidates on the
     * tolerated lower-torso path.
     */
    private const val MAX_BILATERAL_DEPTH_DISAGREEMENT = 0.18
    /**
     * Upper bound of the depth-to-width ratio on the tolerated lower-torso path, wider than
     * MAX_DEPTH_TO_WIDTH_RATIO; the lower bound is shared.
     */
    private const val MAX_LOWER_TORSO_PROJECTION_RATIO = 2.50
    /**
     * Only these levels may use the tolerated projection depth; chest never does.
     */
    private val LOWER_TORSO_LEVELS = setOf("waist", "abdomen", "hips")
    /**
     * Below this average segmentation confidence, a level with no contour metrics is marked
     * RETAKE_RECOMMENDED instead of WARNING.
     */
    private const val SILHOUETTE_QUALITY_RETAKE_CONFIDENCE = 0.40
    /**
     * Inclusive bounds for a known height to be used; a height outside them, null or non-finite
     * switches evaluate to the assumed-height sweep.
     */
    private const val MIN_KNOWN_HEIGHT_CM = 100.0
    private const val MAX_KNOWN_HEIGHT_CM = 250.0
    /**
     * Heights used by the sweep; each run treats the silhouette span as that many inches.
     */
    private val ASSUMED_HEIGHTS_INCHES = listOf(62.0, 63.5, 65.0, 66.5)

    /**
     * Order matters here: normalization is derived from the raw list, so its spans are raw pixel
     * spans. The known-height scale is applied after normalization, so the copies keep both the
     * normalized widths and the centimetre scale. An empty or single-view list still yields a
     * report, with normalization unavailable and every level withheld.
     */
    fun evaluate(
        observations: List<Engine9Observation>,
        knownHeightCentimeters: Double? = null,
    ): Engine9PairReport {
        val normalization = deriveNormalization(observations)
        val normalizedObservations = applyNormalization(observations, normalization)
        val scaledObservations = applyKnownHeightScale(normalizedObservations, knownHeightCentimeters)
        // Levels are always evaluated in this fixed order, and the report lists them in the same
        // order.
        val levels = listOf("chest", "waist", "abdomen", "hips").map { level ->
            evaluateLevel(level, scaledObservations, normalization)
        }
        // The sweep runs only when the known height is unusable; a usable height yields an empty
        // sweep.
        val sweep = if (isUsableKnownHeight(knownHeightCentimeters)) {
            emptyList()
        } else {
            // The sweep reads the normalized but unscaled copies and builds its own scale from
            // each assumed height.
            evaluateAssumedHeightSweep(normalizedObservations, normalization)
        }
        // True when at least one observation ends up with a positive finite cm-per-pixel scale,
        // either from the known height or already present on the input.
        val measurementEligible = scaledObservations.any { isUsableSpan(it.scaleCentimetersPerPixel) }
        return Engine9PairReport(scaledObservations, normalization, levels, sweep, measurementEligible)
    }

    /**
     * Gives each observation a cm-per-pixel scale equal to the known height over its silhouette
     * reference span, e.g. 170 cm over 1700 px gives 0.1. Views without a usable span get a null
     * scale, no scale method and zero scale confidence. Scale confidence is the silhouette
     * confidence clamped to 0..1, and it is set only for silhouette-valid views.
     */
    private fun applyKnownHeightScale(
        observations: List<Engine9Observation>,
        knownHeightCentimeters: Double?,
    ): List<Engine9Observation> {
        // With an unusable height the list is returned as is, keeping any scale fields the input
        // already had.
        if (!isUsableKnownHeight(knownHeightCentimeters)) return observations
        return observations.map { observation ->
            val scale = observation.segmentationReferenceSpanPx
                ?.let { span -> knownHeightCentimeters!! / span }
                ?.takeIf(::isUsableSpan)
            // Every scale field is overwritten, so a scale carried on the input is replaced, or
            // cleared to null when this view's span is unusable.
            observation.copy(
                scaleCentimetersPerPixel = scale,
                scaleMethod = FULL_BODY_SCALE_METHOD.takeIf { isUsableSpan(scale) },
                scaleConfidence = if (isUsableSpan(scale) && observation.silhouetteValid) {
                    observation.silhouetteConfidence.coerceIn(0.0, 1.0)
                } else {
                    0.0
                },
            )
        }
    }

    /**
     * Null, NaN, infinite and out-of-range heights all count as unknown.
     */
    private fun isUsableKnownHeight(value: Double?): Boolean {
        return value != null &&
            value.isFinite() &&
            value in MIN_KNOWN_HEIGHT_CM..MAX_KNOWN_HEIGHT_CM
    }

    /**
     * Picks one reference span per view for cross-view normalization. Pose spans are preferred;
     * otherwise the segmentation body-height spans are used with a confidence penalty. The result
     * is available only when a reference was found and front over side lies in 0.40..2.50, e.g.
     * 1200 / 1000 = 1.2. Warnings explain each fallback and are de-duplicated.
     */
    private fun deriveNormalization(observations: List<Engine9Observation>): Engine9NormalizationDiagnostics {
        // Without two distinct views, nothing else is checked.
        val pair = pairOf(observations) ?: return Engine9NormalizationDiagnostics(
            available = false,
            normalizationWarnings = listOf(
                "CROSS_VIEW_NORMALIZATION_UNAVAILABLE",
                "REQUIRED_VIEWS_UNAVAILABLE",
            ),
        )
        val warnings = mutableListOf<String>()
        // Pose spans are used only if both views are pose-valid, both confidences reach 0.80 and
        // both spans are positive and finite.
        val poseReferences = pair.takeIf {
            it.first.poseValid &&
                it.second.poseValid &&
                it.first.poseConfidence >= STRONG_POSE_REFERENCE_CONFIDENCE &&
                it.second.poseConfidence >= STRONG_POSE_REFERENCE_CONFIDENCE &&
                isUsableSpan(it.first.poseReferenceSpanPx) &&
                isUsableSpan(it.second.poseReferenceSpanPx)
        }?.let { pose ->
            pose.first.poseReferenceSpanPx!! to pose.second.poseReferenceSpanPx!!
        }
        // The when either yields a pose selection or records why pose was skipped and yields null,
        // which sends control to the segmentation fallback after the elvis.
        val selected = when {
            poseReferences != null -> ReferenceSelection(
                method = "POSE_SHOULDER_TO_ANKLE",
                frontReferenceSpanPx = poseReferences.first,
                sideReferenceSpanPx = poseReferences.second,
                confidence = poseConfidence(pair),
            )
            // The weak-confidence warning is chosen whenever either confidence is below 0.80, even
            // if pose validity also failed.
            pair.first.poseConfidence < STRONG_POSE_REFERENCE_CONFIDENCE ||
                pair.second.poseConfidence < STRONG_POSE_REFERENCE_CONFIDENCE -> {
                warnings.add("POSE_REFERENCE_WEAK_SEGMENTATION_FALLBACK")
                null
            }
            else -> {
                // Reached when both confidences are high but a view is pose-invalid or its pose
                // span is unusable.
                warnings.add("POSE_REFERENCE_UNAVAILABLE_SEGMENTATION_FALLBACK")
                null
            }
        } ?: pair.takeIf {
            // The segmentation fallback needs both views silhouette-valid with usable segmentation
            // spans; otherwise selected stays null.
            it.first.silhouetteValid &&
                it.second.silhouetteValid &&
                isUsableSpan(it.first.segmentationReferenceSpanPx) &&
                isUsableSpan(it.second.segmentationReferenceSpanPx)
        }?.let { silhouette ->
            ReferenceSelection(
                method = "SEGMENTATION_BODY_HEIGHT",
                frontReferenceSpanPx = silhouette.first.segmentationReferenceSpanPx!!,
                sideReferenceSpanPx = silhouette.second.segmentationReferenceSpanPx!!,
                confidence = silhouetteConfidence(pair) * SEGMENTATION_FALLBACK_CONFIDENCE_PENALTY,
            )
        }
        // Any fallback warning recorded above is kept alongside the unavailable code.
        if (selected == null) {
            return Engine9NormalizationDiagnostics(
                available = false,
                normalizationWarnings = (warnings + "CROSS_VIEW_NORMALIZATION_UNAVAILABLE").distinct(),
            )
        }
        // Both spans are positive here, but the ratio of a very large span to a tiny one can still
        // overflow, so finiteness is checked with the range.
        val factor = selected.frontReferenceSpanPx / selected.sideReferenceSpanPx
        if (!factor.isFinite() || factor !in MIN_CROSS_VIEW_SCALE_FACTOR..MAX_CROSS_VIEW_SCALE_FACTOR) {
            // Method and spans are still reported for diagnosis, but no factor or confidence is.
            return Engine9NormalizationDiagnostics(
                available = false,
                normalizationMethod = selected.method,
                frontReferenceSpanPx = selected.frontReferenceSpanPx,
                sideReferenceSpanPx = selected.sideReferenceSpanPx,
                normalizationWarnings = (warnings + "CROSS_VIEW_SCALE_FACTOR_OUT_OF_RANGE").distinct(),
            )
        }
        // Confidence is the pose minimum, or the penalized silhouette minimum, clamped to 0..1.
        return Engine9NormalizationDiagnostics(
            available = true,
            normalizationMethod = selected.method,
            frontReferenceSpanPx = selected.frontReferenceSpanPx,
            sideReferenceSpanPx = selected.sideReferenceSpanPx,
            normalizedReferenceSpan = NORMALIZED_REFERENCE_SPAN,
            crossViewScaleFactor = factor,
            normalizationConfidence = selected.confidence.coerceIn(0.0, 1.0),
            normalizationWarnings = warnings.distinct(),
        )
    }

    /**
     * Copies each observation with its own reference span and its band widths divided by it, e.g.
     * a 360 px chest over a 1200 px span gives 0.30. The front view's reference matches
     * normalization.frontReferenceSpanPx, so its scale factor is 1, while a side view with a 1000
     * px span gets 1200 / 1000 = 1.2.
     */
    private fun applyNormalization(
        observations: List<Engine9Observation>,
        normalization: Engine9NormalizationDiagnostics,
    ): List<Engine9Observation> {
        // Lists with fewer than two distinct views pass through unchanged, without warnings.
        val available = pairOf(observations) != null
        if (!available) return observations
        // When normalization failed, each view receives only the shared warnings and keeps its
        // normalized width fields as they came.
        if (!normalization.available) {
            return observations.map { observation ->
                observation.copy(normalizationWarnings = normalization.normalizationWarnings)
            }
        }
        // Each view is mapped separately, so any extra side views in the list are also normalized
        // against their own spans.
        return observations.map { observation ->
            val reference = referenceFor(observation, normalization.normalizationMethod)
                ?.takeIf(::isUsableSpan)
            // A view without a usable span under the chosen method gets a view-specific warning
            // and no normalized widths.
            if (reference == null) {
                return@map observation.copy(
                    normalizationWarnings = (
                        normalization.normalizationWarnings +
                            "VIEW_REFERENCE_UNAVAILABLE_${observation.view.uppercase(Locale.ROOT)}"
                        ).distinct(),
                )
            }

            // Non-positive or non-finite widths become null instead of a normalized value.
            fun normalizedBy(value: Double?): Double? =
                value?.takeIf(::isUsableSpan)?.let { it / reference }

            // Converts this view's pixels into the front view's pixel scale.
            val scaleFactor = normalization.frontReferenceSpanPx!! /
                reference

            observation.copy(
                rawReferenceSpanPx = reference,
                normalizedReferenceSpan = normalization.normalizedReferenceSpan,
                crossViewScaleFactor = scaleFactor,
                normalizationMethod = normalization.normalizationMethod,
                normalizationConfidence = normalization.normalizationConfidence,
                normalizationWarnings = normalization.normalizationWarnings,
                normalizedChestWidth = normalizedBy(observation.chestWidthPx),
                normalizedWaistWidth = normalizedBy(observation.waistWidthPx),
                normalizedAbdomenWidth = normalizedBy(observation.abdomenWidthPx),
                normalizedHipWidth = normalizedBy(observation.hipWidthPx),
            )
        }
    }

    /**
     * For each assumed height, builds per-level inch estimates by treating each view's
     * segmentation span as that height. The result is empty when normalization is unavailable or
     * fewer than two views exist. frontScale and sideScale are pixels per inch, e.g. 1300 px at 65
     * in gives 20.
     */
    private fun evaluateAssumedHeightSweep(
        observations: List<Engine9Observation>,
        normalization: Engine9NormalizationDiagnostics,
    ): List<Engine9AssumedHeightRun> {
        if (!normalization.available) return emptyList()
        val pair = pairOf(observations) ?: return emptyList()
        return ASSUMED_HEIGHTS_INCHES.map { heightInches ->
            val frontScale = pair.first.segmentationReferenceSpanPx?.let { it / heightInches }
            val sideScale = pair.second.segmentationReferenceSpanPx?.let { it / heightInches }
            val levels = listOf("chest", "waist", "abdomen", "hips").map { level ->
                evaluateAssumedHeightLevel(level, pair.first, pair.second, normalization, heightInches)
            }
            Engine9AssumedHeightRun(heightInches, frontScale, sideScale, levels)
        }
    }

    /**
     * Estimates one level at an assumed height. Widths are converted to inches by width × height /
     * span, e.g. 260 px × 65 in / 1300 px = 13 in, and front width and side depth go into the
     * ellipse. The status is at most WARN, because the scale is assumed, and the estimator is
     * reported as the silhouette ellipse when the primary depth ratio fails.
     */
    private fun evaluateAssumedHeightLevel(
        level: String,
        front: Engine9Observation,
        side: Engine9Observation,
        normalization: Engine9NormalizationDiagnostics,
        heightInches: Double,
    ): Engine9AssumedHeightLevelResult {
        val frontNormalized = normalizedWidthAt(front, level)
        val sideNormalized = normalizedWidthAt(side, level)
        // Both views must be pose- and silhouette-valid with usable normalized widths at this
        // level; the normalized widths only gate entry, and the estimate itself uses raw pixel
        // widths.
        if (!front.poseValid || !side.poseValid || !front.silhouetteValid || !side.silhouetteValid ||
            !isUsableSpan(frontNormalized) ||
            !isUsableSpan(sideNormalized)
        ) {
            return Engine9AssumedHeightLevelResult(
                measurement = level,
                status = Engine9Status.WITHHELD,
                assumedHeightEstimateInches = null,
                estimatorUsed = null,
                fallbackUsed = false,
                primaryDepthStatus = "INVALID",
                validityReasons = listOf("FALLBACK_EVIDENCE_INSUFFICIENT"),
            )
        }
        val primaryDepthValid = isPrimaryDepthValid(normalization, frontNormalized, sideNormalized)
        // Both segmentation spans must be usable, because each view's width is converted through
        // its own span.
        val measurement = if (isUsableSpan(front.segmentationReferenceSpanPx) &&
            isUsableSpan(side.segmentationReferenceSpanPx)
        ) {
            run {
                val circumference = ellipseCircumference(
                    widthAt(front, level)!! * heightInches / front.segmentationReferenceSpanPx!!,
                    widthAt(side, level)!! * heightInches / side.segmentationReferenceSpanPx!!,
                )
                // A null, infinite or non-positive perimeter is treated as missing.
                if (circumference?.isFinite() == true && circumference > 0.0) circumference else null
            }
        } else {
            null
        }
        if (measurement == null) {
            return Engine9AssumedHeightLevelResult(
                measurement = level,
                status = Engine9Status.WITHHELD,
                assumedHeightEstimateInches = null,
                estimatorUsed = null,
                fallbackUsed = false,
                primaryDepthStatus = if (primaryDepthValid) "VALID" else "INVALID",
                validityReasons = listOf("NONFINITE_GEOMETRY"),
            )
        }
        // The estimator label only reflects whether the depth ratio passed; the geometry is the
        // same in both cases.
        val estimator = if (primaryDepthValid) {
            "CROSS_VIEW_SILHOUETTE_DEPTH"
        } else {
            "SILHOUETTE_ELLIPSE"
        }
        return Engine9AssumedHeightLevelResult(
            measurement = level,
            status = Engine9Status.WARN,
            assumedHeightEstimateInches = measurement,
            estimatorUsed = estimator,
            fallbackUsed = !primaryDepthValid,
            primaryDepthStatus = if (primaryDepthValid) "VALID" else "INVALID",
            validityReasons = buildList {
                add("ASSUMED_HEIGHT_SCALE_NOT_GROUND_TRUTH")
                if (!primaryDepthValid) add("CROSS_VIEW_DEPTH_INVALID")
            },
        )
    }

    /**
     * Views count as usable when they are pose- and silhouette-valid with a positive finite width;
     * the others contribute their diagnostic reasons. With a selected depth, the result is PASS
     * only when reliability reaches 0.80 and contour quality is CLEAN. Without one, the silhouette
     * ellipse fallback is always WARN. A missing scale gives WARN without an estimate, except a
     * missing side scale on the fallback, which withholds the level.
     */
    private fun evaluateLevel(
        level: String,
        observations: List<Engine9Observation>,
        normalization: Engine9NormalizationDiagnostics,
    ): Engine9LevelResult {
        // Contour quality is computed from every observation, not only the usable ones.
        val silhouetteQuality = qualityForLevel(level, observations)
        val reasons = mutableListOf<String>()
        val usable = observations.mapNotNull { observation ->
            val width = widthAt(observation, level)
            when {
                observation.poseValid && observation.silhouetteValid && isUsableSpan(width) ->
                    observation to width!!
                else -> {
                    reasons.addAll(observation.diagnosticReasons)
                    // A width that exists but is zero, negative or non-finite adds no
                    // band-unavailable reason, only the view's own diagnostics.
                    if (width == null) reasons.add(
                        "${level.uppercase(Locale.ROOT)}_BAND_UNAVAILABLE_${observation.view.uppercase(Locale.ROOT)}",
                    )
                    null
                }
            }
        }
        // With fewer than two usable views, both the depth code and the fallback code are added,
        // because neither path can run.
        if (usable.size < REQUIRED_VIEW_COUNT) {
            return withheld(
                level = level,
                usable = usable,
                reasons = reasons + "CROSS_VIEW_DEPTH_INVALID" + "FALLBACK_EVIDENCE_INSUFFICIENT",
                silhouetteQuality = silhouetteQuality,
            )
        }
        val pair = pairOf(usable.map { it.first }) ?: return withheld(
            level = level,
            usable = usable,
            reasons = reasons + "CROSS_VIEW_DEPTH_INVALID",
            silhouetteQuality = silhouetteQuality,
        )
        val front = pair.first
        val side = pair.second
        // Every usable view other than the front is a depth candidate, in list order.
        val sides = usable.map { it.first }.filterNot { it === front }
        val frontNormalized = normalizedWidthAt(front, level)
        val sideNormalized = normalizedWidthAt(side, level)
        // Null when both the primary and the tolerated depth rules fail, which sends control to
        // the fallback below.
        val selectedDepth = selectDepth(level, front, sides, normalization, silhouetteQuality)
        val qualityConfidence = captureQualityConfidence(usable)
        val geometryConfidence = levelConfidence(usable, normalization)
        // Falls back to the pair's side view when no depth was selected.
        val scaleConfidence = scaleConfidence(
            front = front,
            depthObservation = selectedDepth?.observation ?: side,
        )
        // Reliability is the minimum of geometry confidence, scale confidence and quality score,
        // e.g. 0.9, 0.85 and 0.78 give 0.78.
        val reliability = measurementReliability(
            geometryConfidence = geometryConfidence,
            scaleConfidence = scaleConfidence,
            silhouetteQuality = silhouetteQuality,
        )
        if (selectedDepth != null) {
            val scale = front.scaleCentimetersPerPixel
            val selectedScale = selectedDepth.observation.scaleCentimetersPerPixel
            // Unless both the front and the chosen depth view have a scale, the result stays WARN
            // with the estimator and reasons but no estimate.
            if (!isUsableSpan(scale) || !isUsableSpan(selectedScale)) {
                return Engine9LevelResult(
                    measurement = level,
                    status = Engine9Status.WARN,
                    releasedEstimate = null,
                    confidence = geometryConfidence,
                    estimatorUsed = selectedDepth.estimator,
                    fallbackUsed = false,
                    primaryDepthStatus = selectedDepth.primaryDepthStatus,
                    validityReasons = (reasons + selectedDepth.reasons + "NO_KNOWN_SCALE").distinct(),
                    shapeWarnings = selectedDepth.shapeWarnings,
                    viewsUsed = usable.map { it.first.view },
                    silhouetteQuality = silhouetteQuality,
                    captureQualityConfidence = qualityConfidence,
                    scaleConfidence = scaleConfidence,
                    measurementReliability = reliability,
                    scaleMethod = front.scaleMethod,
                )
            }
            // Both diameters are in centimetres, because each pixel width is multiplied by its own
            // view's cm-per-pixel scale.
            val circumference = ellipseCircumference(
                widthPixels = widthAt(front, level)!! * scale!!,
                depthPixels = selectedScale!! * widthAt(selectedDepth.observation, level)!!,
            ) ?: return withheld(level, usable, reasons + selectedDepth.reasons + "NONFINITE_GEOMETRY", silhouetteQuality)
            // Example: reliability 0.82 with CLEAN quality is PASS; 0.82 with WARNING quality, or
            // 0.79 with CLEAN quality, is WARN.
            return Engine9LevelResult(
                measurement = level,
                status = if (
                    reliability >= MIN_AUTHORITATIVE_RELIABILITY &&
                    silhouetteQuality.level == Engine9SilhouetteQualityLevel.CLEAN
                ) {
                    Engine9Status.PASS
                } else {
                    Engine9Status.WARN
                },
                releasedEstimate = circumference,
                confidence = geometryConfidence,
                estimatorUsed = selectedDepth.estimator,
                fallbackUsed = false,
                primaryDepthStatus = selectedDepth.primaryDepthStatus,
                validityReasons = (reasons + selectedDepth.reasons).distinct(),
                shapeWarnings = selectedDepth.shapeWarnings,
                viewsUsed = usable.map { it.first.view },
                silhouetteQuality = silhouetteQuality,
                captureQualityConfidence = qualityConfidence,
                scaleConfidence = scaleConfidence,
                measurementReliability = reliability,
                scaleMethod = front.scaleMethod,
            )
        }
        // The fallback reasons always include the normalization warnings and the invalid depth
        // code.
        val fallbackReasons = reasons + normalization.normalizationWarnings + "CROSS_VIEW_DEPTH_INVALID"
        val scale = front.scaleCentimetersPerPixel
        // A missing front scale still reports the fallback estimator, but with no estimate.
        if (!isUsableSpan(scale)) {
            return Engine9LevelResult(
                measurement = level,
                status = Engine9Status.WARN,
                releasedEstimate = null,
                confidence = geometryConfidence,
                estimatorUsed = "SILHOUETTE_ELLIPSE",
                fallbackUsed = true,
                primaryDepthStatus = "INVALID",
                validityReasons = (fallbackReasons + "NO_KNOWN_SCALE").distinct(),
                shapeWarnings = emptyList(),
                viewsUsed = usable.map { it.first.view },
                silhouetteQuality = silhouetteQuality,
                captureQualityConfidence = qualityConfidence,
                scaleConfidence = scaleConfidence,
                measurementReliability = reliability,
                scaleMethod = front.scaleMethod,
            )
        }
        val sideScale = side.scaleCentimetersPerPixel
        // Unlike the front case, a missing side scale withholds the level entirely.
        if (!isUsableSpan(sideScale)) {
            return withheld(level, usable, fallbackReasons + "NO_KNOWN_SCALE", silhouetteQuality)
        }
        // The fallback uses the pair's side view, the first usable view that is not the front.
        val circumference = ellipseCircumference(
            widthPixels = scale!! * widthAt(front, level)!!,
            depthPixels = sideScale!! * widthAt(side, level)!!,
        ) ?: return withheld(level, usable, fallbackReasons + "NONFINITE_GEOMETRY", silhouetteQuality)
        // Only this fallback result carries shape warnings computed from the normalized front and
        // side widths.
        return Engine9LevelResult(
            measurement = level,
            status = Engine9Status.WARN,
            releasedEstimate = circumference,
            confidence = geometryConfidence,
            estimatorUsed = "SILHOUETTE_ELLIPSE",
            fallbackUsed = true,
            primaryDepthStatus = "INVALID",
            validityReasons = (fallbackReasons + "FALLBACK_ESTIMATOR_USED").distinct(),
            shapeWarnings = shapeWarnings(frontNormalized, sideNormalized),
            viewsUsed = usable.map { it.first.view },
            silhouetteQuality = silhouetteQuality,
            captureQualityConfidence = qualityConfidence,
            scaleConfidence = scaleConfidence,
            measurementReliability = reliability,
            scaleMethod = front.scaleMethod,
        )
    }

    // Ramanujan's approximation of the ellipse perimeter from its two diameters.
    private fun ellipseCircumference(widthPixels: Double, depthPixels: Double): Double? {
        // Returns null for unusable diameters and for any non-finite or non-positive result.
        // Example: 30 and 20 give a = 15, b = 10, h = 25 / 625 = 0.04 and π × 25 × (1 + 0.12 / (10
        // + √3.88)) ≈ 79.33. When width equals depth, h is 0 and the result is π times the
        // diameter.
        if (!isUsableSpan(widthPixels) || !isUsableSpan(depthPixels)) return null
        val a = widthPixels / 2.0
        val b = depthPixels / 2.0
        val h = ((a - b) * (a - b)) / ((a + b) * (a + b))
        val circumference = Math.PI * (a + b) * (1.0 + (3.0 * h) / (10.0 + sqrt(4.0 - 3.0 * h)))
        return circumference.takeIf { it.isFinite() && it > 0.0 }
    }

    /**
     * Chooses which side view supplies depth for a level. Only the first candidate decides the
     * primary path, which is VALID when its normalized depth over the front's lies within
     * 0.35..1.35. Otherwise a lower-torso level with CLEAN two-view contour quality may accept
     * ratios up to 2.50, using the smallest candidate depth, provided the first two candidates
     * agree within 0.18. Every other case returns null.
     */
    private fun selectDepth(
        level: String,
        front: Engine9Observation,
        sides: List<Engine9Observation>,
        normalization: Engine9NormalizationDiagnostics,
        silhouetteQuality: Engine9SilhouetteQuality,
    ): DepthSelection? {
        val frontNormalized = normalizedWidthAt(front, level)
        // Reads as a guard: if the left side is false, the right side returns null from the
        // function.
        normalization.available || return null
        isUsableSpan(frontNormalized) || return null

        val candidates = sides.mapNotNull { side ->
            val normalizedDepth = normalizedWidthAt(side, level)
            // Front-equivalent depth is the raw side width times that view's cross-view factor,
            // e.g. 250 px × 1.2 = 300 px.
            val frontEquivalentDepth = widthAt(side, level)?.let { width ->
                side.crossViewScaleFactor?.times(width)
            }
            if (!isUsableSpan(normalizedDepth) ||
                !isUsableSpan(frontEquivalentDepth)
            ) {
                null
            } else {
                DepthCandidate(side, normalizedDepth!!, frontEquivalentDepth!!)
            }
        }
        // Candidates keep list order, so the primary check below looks only at the first usable
        // side view.
        val candidate = candidates.firstOrNull() ?: return null

        val primaryDepthValid = isPrimaryDepthValid(
            normalization,
            frontNormalized,
            candidate.normalizedDepth,
        )

        if (primaryDepthValid) {
            return DepthSelection(
                observation = candidate.observation,
                depthPixelsInFrontScale = candidate.depthPixelsInFrontScale,
                estimator = "CROSS_VIEW_SILHOUETTE_DEPTH",
                primaryDepthStatus = "VALID",
            )
        }

        // The tolerated path is closed for chest, for any contour quality other than CLEAN, and
        // when fewer than two views gave contour evidence.
        if (
            level !in LOWER_TORSO_LEVELS ||
            silhouetteQuality.level != Engine9SilhouetteQualityLevel.CLEAN ||
            !silhouetteQuality.metrics.localContourAvailable
        ) {
            return null
        }

        // Two side views must agree: 0.30 and 0.27 differ by 0.03 / 0.30 = 0.10 and pass, while
        // 0.30 and 0.24 differ by 0.20 and return null. Only the first two candidates are
        // compared.
        if (candidates.size >= 2) {
            val disagreement = relativeDifference(
                candidates[0].normalizedDepth,
                candidates[1].normalizedDepth,
            )
            if (disagreement > MAX_BILATERAL_DEPTH_DISAGREEMENT) return null
        }

        // The smallest normalized depth is chosen, which need not be the first candidate.
        val selected = candidates.minBy { it.normalizedDepth }
        // frontNormalized was checked as usable at entry. Example: 0.45 / 0.30 = 1.5 fails the
        // primary range but passes here.
        val tolerantRatio = selected.normalizedDepth / frontNormalized!!
        if (
            tolerantRatio !in MIN_DEPTH_TO_WIDTH_RATIO..MAX_LOWER_TORSO_PROJECTION_RATIO
        ) {
            return null
        }

        val reasons = buildList {
            add("LOWER_TORSO_PROJECTION_TOLERATED")
            // A single side view is still accepted, but it is flagged.
            if (candidates.size < 2) add("BILATERAL_SIDE_DEPTH_UNAVAILABLE")
        }
        val warnings = listOf("PRONOUNCED_LOWER_TORSO_PROJECTION")
        return DepthSelection(
            observation = selected.observation,
            depthPixelsInFrontScale = selected.depthPixelsInFrontScale,
            estimator = if (candidates.size >= 2) {
                "LOWER_TORSO_BILATERAL_DEPTH_CONSENSUS"
            } else {
                "LOWER_TORSO_PROJECTION_DEPTH"
            },
            primaryDepthStatus = "VALID_PROJECTION_TOLERATED",
            reasons = reasons,
            shapeWarnings = warnings,
        )
    }


    /**
     * Requires available normalization and usable values on both sides; then side over front must
     * lie in 0.35..1.35 inclusive.
     */
    private fun isPrimaryDepthValid(
        normalization: Engine9NormalizationDiagnostics,
        normalizedFront: Double?,
        normalizedSide: Double?,
    ): Boolean {
        if (
            !normalization.available ||
            !isUsableSpan(normalizedFront) ||
            !isUsableSpan(normalizedSide)
        ) return false
        val ratio = normalizedSide!! / normalizedFront!!
        return ratio in MIN_DEPTH_TO_WIDTH_RATIO..MAX_DEPTH_TO_WIDTH_RATIO
    }

    /**
     * Difference relative to the larger value, which lies in 0..1 for positive inputs, e.g. 0.30
     * and 0.27 give 0.10.
     */
    private fun relativeDifference(first: Double, second: Double): Double {
        val denominator = max(first, second)
        return abs(first - second) / denominator
    }

    /**
     * Scores contour smoothness at a level from each view that has a complete trace and a usable
     * reference. Each view's metrics give an anomaly; the score subtracts 0.88 of the worst
     * anomaly and 0.12 of the spread between views. E.g. peak 0.1 and spread 0.05 give 0.906
     * (CLEAN), while peak 0.2 and spread 0.1 give 0.812 (WARNING). Reason codes compare each
     * metric's maximum over views with its own threshold.
     */
    private fun qualityForLevel(
        level: String,
        observations: List<Engine9Observation>,
    ): Engine9SilhouetteQuality {
        val evidence = observations.mapNotNull { contourEvidence(it, level) }
        val metrics = evidence.mapNotNull { it.metrics() }
        // Averaging an empty list gives NaN, which the finiteness check turns into 0.0.
        val segmentationConfidence = evidence
            .map { it.segmentationConfidence }
            .average()
            .takeIf { it.isFinite() }
            ?: 0.0
        // Reached when no view had enough valid samples or there was no evidence at all, so
        // quality is reported without contour metrics.
        if (metrics.isEmpty()) {
            return unavailableContourQuality(
                confidence = segmentationConfidence,
                viewsBefore = evidence.size,
            )
        }
        val anomalies = metrics.map { it.anomaly }
        val peak = anomalies.maxOrNull() ?: 0.0
        // The spread is zero with a single view, so that view is scored on its own anomaly only.
        val disagreement = if (anomalies.size >= 2) {
            anomalies.maxOrNull()!! - anomalies.minOrNull()!!
        } else {
            0.0
        }
        val score = (1.0 - (peak * 0.88) - (disagreement * 0.12)).coerceIn(0.0, 1.0)
        val widthDiscontinuity = metrics.maxOf { it.localWidthDiscontinuity }
        val contourCurvature = metrics.maxOf { it.contourCurvature }
        val edgeInstability = metrics.maxOf { it.edgeInstability }
        val localCenterDrift = metrics.maxOf { it.localCenterDrift }
        val reasons = buildList {
            if (widthDiscontinuity >= 0.12) add("LOCAL_WIDTH_DISCONTINUITY")
            if (contourCurvature >= 0.10) add("LOCAL_CONTOUR_CURVATURE")
            if (edgeInstability >= 0.045) add("SEGMENTATION_EDGE_INSTABILITY")
            if (localCenterDrift >= 0.07) add("ASYMMETRIC_LOCAL_EDGE_DRIFT")
            if (disagreement >= 0.25) add("CROSS_VIEW_LOCAL_DISAGREEMENT")
            if (segmentationConfidence < 0.55) add("SILHOUETTE_CONFIDENCE_LOW")
        }
        // Bands: below 0.77 is retake, 0.77 to below 0.83 is warning, and 0.83 and above is clean.
        val qualityLevel = when {
            score < 0.77 -> Engine9SilhouetteQualityLevel.RETAKE_RECOMMENDED
            score < 0.83 -> Engine9SilhouetteQualityLevel.WARNING
            else -> Engine9SilhouetteQualityLevel.CLEAN
        }
        // localContourAvailable counts evidence views, not views whose metrics could be computed.
        // traceRows is safe because evidence is non-empty whenever metrics is.
        return Engine9SilhouetteQuality(
            level = qualityLevel,
            qualityScore = score,
            confidence = segmentationConfidence.coerceIn(0.0, 1.0),
            reasonCodes = reasons,
            metrics = Engine9SilhouetteQualityMetrics(
                localContourAvailable = evidence.size >= 2,
                segmentationConfidence = segmentationConfidence.coerceIn(0.0, 1.0),
                crossViewEvidenceCount = evidence.size,
                localWidthDiscontinuity = widthDiscontinuity,
                contourCurvature = contourCurvature,
                edgeInstability = edgeInstability,
                localCenterDrift = localCenterDrift,
                crossViewDisagreement = disagreement,
                traceRows = evidence.minOf { it.widths.size },
            ),
        )
    }

    /**
     * Quality used when no contour metrics exist. It is never CLEAN, so a level using it can
     * neither reach PASS nor take the tolerated lower-torso depth. The score equals the clamped
     * confidence, e.g. 0.5 gives WARNING with score 0.5.
     */
    private fun unavailableContourQuality(
        confidence: Double,
        viewsBefore: Int,
    ): Engine9SilhouetteQuality {
        val reasons = buildList {
            add("LOCAL_CONTOUR_PROFILE_UNAVAILABLE")
            // viewsBefore counts views with evidence, which may be more than the views that
            // produced metrics.
            if (viewsBefore < REQUIRED_VIEW_COUNT) add("CROSS_VIEW_EVIDENCE_INSUFFICIENT")
            if (confidence < SILHOUETTE_QUALITY_RETAKE_CONFIDENCE) {
                add("SILHOUETTE_CONFIDENCE_LOW")
            }
        }
        return Engine9SilhouetteQuality(
            level = if (confidence < SILHOUETTE_QUALITY_RETAKE_CONFIDENCE) {
                Engine9SilhouetteQualityLevel.RETAKE_RECOMMENDED
            } else {
                Engine9SilhouetteQualityLevel.WARNING
            },
            qualityScore = confidence.coerceIn(0.0, 1.0),
            confidence = confidence.coerceIn(0.0, 1.0),
            reasonCodes = reasons,
            metrics = Engine9SilhouetteQualityMetrics(
                localContourAvailable = false,
                segmentationConfidence = confidence.coerceIn(0.0, 1.0),
                crossViewEvidenceCount = viewsBefore,
            ),
        )
    }

    /**
     * Divides one view's trace at a level by its reference span, so widths and edges from front
     * and side views are comparable. Returns null when the view has no trace for this level, the
     * trace is incomplete or no usable reference exists.
     */
    private fun contourEvidence(
        observation: Engine9Observation,
        level: String,
    ): ContourEvidence? {
        val trace = observation.contourTraces[level] ?: return null
        // Prefers the reference set by applyNormalization and falls back to the segmentation span
        // when normalization did not set one for this view.
        val scale = observation.rawReferenceSpanPx ?: observation.segmentationReferenceSpanPx
        if (!trace.complete || !isUsableSpan(scale)) return null
        val reference = scale!!
        val samples = trace.samples
        return ContourEvidence(
            widths = samples.map { it.widthPx / reference },
            leftEdges = samples.map { it.leftEdgePx / reference },
            rightEdges = samples.map { it.rightEdgePx / reference },
            segmentationConfidence = observation.silhouetteConfidence,
        )
    }

    /**
     * Front is the first view labelled "front", or else the first element; side is the first
     * element that is not that same instance. E.g. [side, front] gives (front, side), two "front"
     * views make the second one the side, and a single view gives null.
     */
    private fun pairOf(
        observations: List<Engine9Observation>,
    ): Pair<Engine9Observation, Engine9Observation>? {
        val front = observations.firstOrNull { it.view == "front" } ?: observations.firstOrNull() ?: return null
        val side = observations.firstOrNull { it !== front } ?: return null
        return front to side
    }

    /**
     * Unknown levels give null, which every caller treats as unusable.
     */
    private fun normalizedWidthAt(observation: Engine9Observation, level: String): Double? =
        when (level) {
            "chest" -> observation.normalizedChestWidth
            "waist" -> observation.normalizedWaistWidth
            "abdomen" -> observation.normalizedAbdomenWidth
            "hips" -> observation.normalizedHipWidth
            else -> null
        }

    /**
     * Uses the same level names as normalizedWidthAt, but returns raw pixel widths.
     */
    private fun widthAt(observation: Engine9Observation, level: String): Double? =
        when (level) {
            "chest" -> observation.chestWidthPx
            "waist" -> observation.waistWidthPx
            "abdomen" -> observation.abdomenWidthPx
            "hips" -> observation.hipWidthPx
            else -> null
        }

    /**
     * Any method other than the two known names, including null, yields no reference.
     */
    private fun referenceFor(
        observation: Engine9Observation,
        method: String?,
    ): Double? =
        when (method) {
            "POSE_SHOULDER_TO_ANKLE" -> observation.poseReferenceSpanPx
            "SEGMENTATION_BODY_HEIGHT" -> observation.segmentationReferenceSpanPx
            else -> null
        }

    /**
     * The weaker of the two views sets the pair confidence.
     */
    private fun poseConfidence(pair: Pair<Engine9Observation, Engine9Observation>): Double =
        min(pair.first.poseConfidence, pair.second.poseConfidence)

    /**
     * Weaker silhouette confidence of the pair, before the fallback penalty is applied.
     */
    private fun silhouetteConfidence(pair: Pair<Engine9Observation, Engine9Observation>): Double =
        min(pair.first.silhouetteConfidence, pair.second.silhouetteConfidence)

    /**
     * Averages, over usable views, each view's weaker pose or silhouette confidence, then caps the
     * result by normalization confidence when normalization is available. E.g. views at 0.9 and
     * 0.8 with normalization confidence 0.765 give 0.765.
     */
    private fun levelConfidence(
        usable: List<Pair<Engine9Observation, Double>>,
        normalization: Engine9NormalizationDiagnostics,
    ): Double {
        val evidence = usable.map { (observation, _) ->
            min(observation.poseConfidence, observation.silhouetteConfidence)
        }.average().coerceIn(0.0, 1.0)
        return if (normalization.available) {
            min(evidence, normalization.normalizationConfidence)
        } else {
            evidence
        }
    }

    /**
     * Same average as levelConfidence, but never capped by normalization confidence.
     */
    private fun captureQualityConfidence(usable: List<Pair<Engine9Observation, Double>>): Double =
        usable
            .map { (observation, _) ->
                min(observation.poseConfidence, observation.silhouetteConfidence)
            }
            .average()
            .coerceIn(0.0, 1.0)

    /**
     * Non-zero only when both views were scaled from a known height; then it is the weaker of
     * their scale confidences.
     */
    private fun scaleConfidence(
        front: Engine9Observation,
        depthObservation: Engine9Observation,
    ): Double {
        if (front.scaleMethod != FULL_BODY_SCALE_METHOD || depthObservation.scaleMethod != FULL_BODY_SCALE_METHOD) {
            return 0.0
        }
        return min(front.scaleConfidence, depthObservation.scaleConfidence)
    }

    /**
     * A clamped minimum of the three inputs, so one weak source limits the whole level.
     */
    private fun measurementReliability(
        geometryConfidence: Double,
        scaleConfidence: Double,
        silhouetteQuality: Engine9SilhouetteQuality,
    ): Double =
        min(
            geometryConfidence,
            min(scaleConfidence, silhouetteQuality.qualityScore),
        ).coerceIn(0.0, 1.0)

    /**
     * Returns the upper middle element for even sizes, e.g. [1, 2, 3, 4] gives 3, and returns 0.0
     * when no finite values remain.
     */
    private fun median(values: List<Double>): Double {
        val sorted = values.filter { it.isFinite() }.sorted()
        if (sorted.isEmpty()) return 0.0
        return sorted[sorted.size / 2]
    }

    /**
     * Shared withheld result: no estimate, zero confidence, no estimator, INVALID depth status and
     * de-duplicated reasons.
     */
    private fun withheld(
        level: String,
        usable: List<Pair<Engine9Observation, Double>>,
        reasons: List<String>,
        silhouetteQuality: Engine9SilhouetteQuality,
    ): Engine9LevelResult = Engine9LevelResult(
        measurement = level,
        status = Engine9Status.WITHHELD,
        releasedEstimate = null,
        confidence = 0.0,
        estimatorUsed = null,
        fallbackUsed = false,
        primaryDepthStatus = "INVALID",
        validityReasons = reasons.distinct(),
        shapeWarnings = emptyList(),
        viewsUsed = usable.map { it.first.view },
        silhouetteQuality = silhouetteQuality,
    )

    /**
     * E.g. 0.30 and 0.15 differ by 0.5 of the larger, above 0.40, so the warning is added; 0.30
     * and 0.20 differ by 0.33 and add nothing.
     */
    private fun shapeWarnings(normalizedFront: Double?, normalizedSide: Double?): List<String> {
        if (!isUsableSpan(normalizedFront) || !isUsableSpan(normalizedSide)) return emptyList()
        val disagreement = abs(normalizedFront!! - normalizedSide!!) /
            max(normalizedFront, normalizedSide)
        return if (disagreement > SHAPE_DISAGREEMENT_FLOOR) {
            listOf("CROSS_VIEW_SHAPE_DISAGREEMENT")
        } else {
            emptyList()
        }
    }

    /**
     * Positive and finite; used for spans, widths, scales and ratios throughout.
     */
    private fun isUsableSpan(value: Double?): Boolean =
        value != null && value.isFinite() && value > 0.0

    /**
     * Reference spans chosen for the front and side views, with the method and the confidence of
     * that choice.
     */
    data class ReferenceSelection(
        val method: String,
        val frontReferenceSpanPx: Double,
        val sideReferenceSpanPx: Double,
        val confidence: Double,
    )

    /**
     * Outcome of selectDepth; reasons and shapeWarnings stay empty on the primary path.
     */
    data class DepthSelection(
        val observation: Engine9Observation,
        val depthPixelsInFrontScale: Double,
        val estimator: String,
        val primaryDepthStatus: String,
        val reasons: List<String> = emptyList(),
        val shapeWarnings: List<String> = emptyList(),
    )

    /**
     * A side view whose normalized depth and front-equivalent depth were both usable.
     */
    data class DepthCandidate(
        val observation: Engine9Observation,
        val normalizedDepth: Double,
        val depthPixelsInFrontScale: Double,
    )

    /**
     * A view's trace at one level, with widths and edge positions already divided by the view's
     * reference span.
     */
    data class ContourEvidence(
        val widths: List<Double>,
        val leftEdges: List<Double>,
        val rightEdges: List<Double>,
        val segmentationConfidence: Double,
    ) {
        /**
         * Derives local contour metrics, each divided by the median width so they are relative to
         * band size. Needs at least five samples, equal list sizes and finite widths, and
         * otherwise returns null. Example widths [1, 1, 1.2, 1, 1]: median 1, largest step 0.2,
         * and the middle sample sits 0.2 above its neighbours' mean.
         */
        fun metrics(): ContourMetrics? {
            if (
                widths.size < 5 ||
                widths.size != leftEdges.size ||
                widths.size != rightEdges.size ||
                widths.any { !it.isFinite() }
            ) return null
            val scale = Engine9ParityEvaluator.median(widths)
                .takeIf { it > 0.0 } ?: return null
            val discontinuity = widths.zipWithNext { first, second ->
                abs(second - first) / scale
            }.maxOrNull() ?: 0.0
            // With five or more samples, middle - 1 and middle + 1 are always valid indices.
            val middle = widths.size / 2
            val curvature = abs(
                widths[middle] -
                    ((widths[middle - 1] + widths[middle + 1]) / 2.0),
            ) / scale
            // Each row's midpoint; jumps between adjacent rows measure sideways drift.
            val centers = leftEdges.indices.map { index ->
                (leftEdges[index] + rightEdges[index]) / 2.0
            }
            val centerDrift = centers.zipWithNext { first, second ->
                abs(second - first) / scale
            }.maxOrNull() ?: 0.0
            // Scaled second differences of each interior edge point.
            fun secondDifference(values: List<Double>): List<Double> =
                values.subList(1, values.size - 1).mapIndexed { index, value ->
                    abs(values[index + 2] + (values[index] - value * 2.0)) / scale
                }
            // The largest value over both edges is kept.
            val edgeInstability = (
                secondDifference(leftEdges) + secondDifference(rightEdges)
                ).maxOrNull() ?: 0.0
            // Each metric is divided by its reason threshold and capped at 1, then weighted 0.36,
            // 0.30, 0.22 and 0.12. E.g. discontinuity 0.06 and edge instability 0.045, with the
            // rest 0, give 0.18 + 0.22 = 0.40.
            val anomaly = (
                (discontinuity / 0.12).coerceIn(0.0, 1.0) * 0.36 +
                    (curvature / 0.10).coerceIn(0.0, 1.0) * 0.30 +
                    (edgeInstability / 0.045).coerceIn(0.0, 1.0) * 0.22 +
                    (centerDrift / 0.07).coerceIn(0.0, 1.0) * 0.12
                ).coerceIn(0.0, 1.0)
            return ContourMetrics(
                localWidthDiscontinuity = discontinuity,
                contourCurvature = curvature,
                edgeInstability = edgeInstability,
                localCenterDrift = centerDrift,
                anomaly = anomaly,
            )
        }
    }

    /**
     * Local contour metrics of one view, plus their weighted anomaly in 0..1.
     */
    data class ContourMetrics(
        val localWidthDiscontinuity: Double,
        val contourCurvature: Double,
        val edgeInstability: Double,
        val localCenterDrift: Double,
        val anomaly: Double,
    )
}
