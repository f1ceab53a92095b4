/*
 * Turns still body images into chest, waist and hip circumferences. analyzeView runs a single-pose
 * MediaPipe landmarker with segmentation on one bitmap and condenses landmarks, height-based scale
 * and per-plane mask widths into a ViewAnalysis, saving two diagnostic PNGs per view. Those
 * analyses feed either combine, which averages front/back widths and left/right depths into
 * ellipse circumferences behind a cross-view scale gate and a confidence floor, or
 * calibrateNearFar, which maps near torso pixels into far-view inches by measured magnification
 * and corrects side depths for yaw. Both paths take absolute scale from the entered height. The
 * landmarker lives from construction until close, and the top-level helpers supply NaN-tolerant
 * math.
 */
package com.melrotor.android.scan.calibration

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult
import java.io.Closeable
import java.io.File
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Engine 8: far full-body views plus near torso views.
 *
 * - Entered body weight is retained as a plausibility/context value and never alters the circumference equations.
 * - Circumferences are estimated from segmentation widths and depths with an ellipse approximation.
 */
public class PersonalCalibrationEngineV8(
    private val context: Context,
    private val outputDirectory: File,
) : Closeable {

    /**
     * Constants and a self-check shared by every engine instance.
     */
    public companion object {
        /**
         * Segmentation probability at or above which a mask pixel counts as body. globalMaskBounds
         * and saveBlackBackgroundPreview use 0.5f as a literal, so a change here does not reach
         * them.
         */
        private const val MASK_THRESHOLD: Float = 0.5f
        /**
         * Inches per meter. Because heightMeters is built with 0.0254, multiplying by this turns
         * the world scale back into userHeightInches / statureProxy inches per world unit.
         */
        private const val METERS_TO_INCHES: Double = 39.37007874015748
        /**
         * Floor that combine applies to each per-measurement confidence: a chest, waist or hip
         * confidence below it withholds that circumference. A capture quality below it only adds a
         * note.
         */
        private const val MIN_REPORTABLE_MEASUREMENT_CONFIDENCE: Double = 0.65
        /**
         * Model file loaded once per engine by BaseOptions as an asset path.
         */
        private const val MODEL_ASSET: String = "pose_landmarker_full.task"

        /**
         * Sanity check of three helpers against known answers. It returns one PASS/FAIL line per
         * case and needs no model or Context.
         */
        public fun mathSelfTest(): List<String> {
            val cases = mutableListOf<String>()
            // A 3-4-5 right triangle in the z = 0 plane must give 5 within 1e-6.
            val threeFourFive = distance(Point3(0.0, 0.0, 0.0), Point3(3.0, 4.0, 0.0))
            cases += if (abs(threeFourFive - 5.0) < 1e-6) "3D distance: PASS" else "3D distance: FAIL"
            // Equal width and depth of 10 describe a circle of diameter 10, for which the
            // perimeter formula is exact: a = b = 5 gives π(30 − √400) = 10π.
            val c = ellipseCircumference(10.0, 10.0)
            cases += if (c != null && abs(c - PI * 10.0) < 0.01) {
                "Ellipse/circle circumference: PASS"
            } else {
                "Ellipse/circle circumference: FAIL"
            }
            // An even count averages the two middle sorted values, so 1, 2, 3, 100 gives (2 + 3) /
            // 2 = 2.5 and the outlier 100 does not pull the result.
            val med = median(listOf(1.0, 100.0, 3.0, 2.0))
            cases += if (med != null && abs(med - 2.5) < 1e-6) "Median: PASS" else "Median: FAIL"
            return cases
        }
    }

    /**
     * Created at construction because analyzeMask saves two PNGs per view here. The mkdirs result
     * is ignored, so a directory that cannot be created shows up later only as null preview paths.
     */
    init {
        outputDirectory.mkdirs()
    }

    /**
     * Outcome of calibrateNearFar. Chest, waist and hip are null when withheld, and every
     * intermediate magnification, yaw and depth is kept, so a withheld value can be traced to the
     * gate that stopped it.
     */
    public data class CalibrationResult(
        val userHeightInches: Double,
        val userWeightPounds: Double,
        val frontMagnification: Double?,
        val sideMagnification: Double?,
        val frontRatioSpreadPercent: Double?,
        val sideRatioSpreadPercent: Double?,
        val nearFrontTorsoGatePass: Boolean,
        val nearSideTorsoGatePass: Boolean,
        val sameSideYawDegrees: Double?,
        val oppositeSideYawDegrees: Double?,
        val rawWaistDepthInches: Double?,
        val sameSideCorrectedWaistDepthInches: Double?,
        val oppositeSideCorrectedWaistDepthInches: Double?,
        val waistBilateralSpreadPercent: Double?,
        val correctedWaistDepthInches: Double?,
        val rawHipDepthInches: Double?,
        val sameSideCorrectedHipDepthInches: Double?,
        val oppositeSideCorrectedHipDepthInches: Double?,
        val hipBilateralSpreadPercent: Double?,
        val correctedHipDepthInches: Double?,
        val calibratedChestInches: Double?,
        val calibratedWaistInches: Double?,
        val calibratedHipInches: Double?,
        val notes: List<String>,
        val measurementDiagnostics: List<CalibrationMeasurementDiagnostic> = emptyList(),
    ) {
        /**
         * Each Double goes through finiteOrNull because org.json rejects NaN and infinite numbers.
         * A NaN from the math therefore becomes JSON null instead of throwing. Diagnostics and
         * notes keep their list order.
         */
        @Throws(JSONException::class)
        public fun toJson(): JSONObject =
            JSONObject()
                .put("engine", "Contoura Personal Calibration")
                .put("engineVersion", 8)
                .put("userHeightInches", userHeightInches)
                .put("userWeightPounds", userWeightPounds)
                .put("frontMagnification", finiteOrNull(frontMagnification))
                .put("sideMagnification", finiteOrNull(sideMagnification))
                .put("frontRatioSpreadPercent", finiteOrNull(frontRatioSpreadPercent))
                .put("sideRatioSpreadPercent", finiteOrNull(sideRatioSpreadPercent))
                .put("nearFrontTorsoGatePass", nearFrontTorsoGatePass)
                .put("nearSideTorsoGatePass", nearSideTorsoGatePass)
                .put("sameSideYawDegrees", finiteOrNull(sameSideYawDegrees))
                .put("oppositeSideYawDegrees", finiteOrNull(oppositeSideYawDegrees))
                .put("rawWaistDepthInches", finiteOrNull(rawWaistDepthInches))
                .put("sameSideCorrectedWaistDepthInches", finiteOrNull(sameSideCorrectedWaistDepthInches))
                .put("oppositeSideCorrectedWaistDepthInches", finiteOrNull(oppositeSideCorrectedWaistDepthInches))
                .put("waistBilateralSpreadPercent", finiteOrNull(waistBilateralSpreadPercent))
                .put("correctedWaistDepthInches", finiteOrNull(correctedWaistDepthInches))
                .put("rawHipDepthInches", finiteOrNull(rawHipDepthInches))
                .put("sameSideCorrectedHipDepthInches", finiteOrNull(sameSideCorrectedHipDepthInches))
                .put("oppositeSideCorrectedHipDepthInches", finiteOrNull(oppositeSideCorrectedHipDepthInches))
                .put("hipBilateralSpreadPercent", finiteOrNull(hipBilateralSpreadPercent))
                .put("correctedHipDepthInches", finiteOrNull(correctedHipDepthInches))
                .put("calibratedChestInches", finiteOrNull(calibratedChestInches))
                .put("calibratedWaistInches", finiteOrNull(calibratedWaistInches))
                .put("calibratedHipInches", finiteOrNull(calibratedHipInches))
                .put("measurementDiagnostics", JSONArray().also { array ->
                    measurementDiagnostics.forEach { array.put(it.toJson()) }
                })
                .put("notes", JSONArray().also { array -> notes.forEach { array.put(it) } })

        /**
         * Human-readable report in a fixed section order. formatNullable prints null or non-finite
         * values as "withheld" and everything else with two decimals. Lines are joined with the
         * platform line separator.
         */
        public fun toText(): String {
            val lines = mutableListOf<String>()
            lines += "CONTOURA PERSONAL CALIBRATION ENGINE 8"
            lines += "Engine version: 8"
            lines += "Height input: ${format(userHeightInches)} in"
            lines += "Weight input: ${format(userWeightPounds)} lb"
            lines += "Calibration mode: FAR FULL-BODY + NEAR TORSO"
            lines += "Weight use: PLAUSIBILITY/CONTEXT ONLY - NOT USED TO FORCE CIRCUMFERENCE"
            lines += "Tape values used by calibration math: NO"
            lines += ""
            lines += "NEAR/FAR COMPENSATION"
            lines += "Front magnification: ${formatNullable(frontMagnification)}x"
            lines += "Front ratio spread: ${formatNullable(frontRatioSpreadPercent)}%"
            lines += "Side magnification: ${formatNullable(sideMagnification)}x"
            lines += "Side ratio spread: ${formatNullable(sideRatioSpreadPercent)}%"
            lines += "Near front torso-only quality gate: ${if (nearFrontTorsoGatePass) "PASS" else "FAIL"}"
            lines += "Near side torso-only quality gate: ${if (nearSideTorsoGatePass) "PASS" else "FAIL"}"
            lines += ""
            lines += "SIDE-ROTATION DIAGNOSTIC"
            lines += "Calibration-side estimated yaw from true profile: ${formatNullable(sameSideYawDegrees)} deg"
            lines += "Opposite-side estimated yaw from true profile: ${formatNullable(oppositeSideYawDegrees)} deg"
            lines += "Raw waist side depth: ${formatNullable(rawWaistDepthInches)} in"
            lines += "Calibration-side corrected waist depth: ${formatNullable(sameSideCorrectedWaistDepthInches)} in"
            lines += "Opposite-side corrected waist depth: ${formatNullable(oppositeSideCorrectedWaistDepthInches)} in"
            lines += "Waist bilateral corrected-depth spread: ${formatNullable(waistBilateralSpreadPercent)}%"
            lines += "Selected conservative waist depth: ${formatNullable(correctedWaistDepthInches)} in"
            lines += "Raw hip side depth: ${formatNullable(rawHipDepthInches)} in"
            lines += "Calibration-side corrected hip depth: ${formatNullable(sameSideCorrectedHipDepthInches)} in"
            lines += "Opposite-side corrected hip depth: ${formatNullable(oppositeSideCorrectedHipDepthInches)} in"
            lines += "Hip bilateral corrected-depth spread: ${formatNullable(hipBilateralSpreadPercent)}%"
            lines += "Selected conservative hip depth: ${formatNullable(correctedHipDepthInches)} in"
            lines += ""
            lines += "BLIND CALIBRATION ESTIMATES"
            lines += "Chest: ${formatNullable(calibratedChestInches)} in"
            lines += "Waist at navel: ${formatNullable(calibratedWaistInches)} in"
            lines += "Hips/seat: ${formatNullable(calibratedHipInches)} in"
            lines += ""
            lines += "NOTES"
            notes.forEach { lines += "- $it" }
            return lines.joinToString(System.lineSeparator())
        }
    }

    /**
     * Built eagerly, so any exception from createFromOptions surfaces from the constructor rather
     * than from the first analysis. IMAGE mode makes detect a synchronous call per still, and one
     * pose is tracked. Segmentation masks must stay enabled because analyzeMask reads the first
     * mask for every width measurement.
     */
    private val poseLandmarker: PoseLandmarker = run {
        val baseOptions = BaseOptions.builder()
            .setModelAssetPath(MODEL_ASSET)
            .build()
        val options = PoseLandmarker.PoseLandmarkerOptions.builder()
            .setBaseOptions(baseOptions)
            .setRunningMode(RunningMode.IMAGE)
            .setNumPoses(1)
            .setMinPoseDetectionConfidence(0.5f)
            .setMinPosePresenceConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .setOutputSegmentationMasks(true)
            .build()
        PoseLandmarker.createFromOptions(context, options)
    }

    /**
     * Releases the landmarker created at construction, so analysis calls belong before this.
     */
    override fun close() {
        poseLandmarker.close()
    }

    /**
     * Analyzes one still for one view. A height outside 48–96 in throws before detection. Any
     * Throwable from detect or buildViewAnalysis becomes a failed ViewAnalysis carrying the
     * exception message and the elapsed time, so callers get an analysis for every view they
     * submit.
     */
    public fun analyzeView(
        view: ScanView,
        source: Bitmap,
        userHeightInches: Double,
    ): ViewAnalysis {
        require(userHeightInches in 48.0..96.0) {
            "Height must be between 48 and 96 inches for this calibration engine."
        }

        // Every later step, including both previews, works on this ARGB_8888 bitmap rather than on
        // source. It is a copy whenever source has another config.
        val bitmap = source.ensureArgb8888()
        val mpImage = BitmapImageBuilder(bitmap).build()

        val startedAt = System.nanoTime()
        return try {
            val result = poseLandmarker.detect(mpImage)
            // Measured right after detect, so inferenceMs excludes mask analysis and PNG writing.
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            buildViewAnalysis(view, bitmap, result, elapsedMs, userHeightInches)
        } catch (t: Throwable) {
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            // Failure shape: success is false, counts and confidences are zero, and every optional
            // measurement and the mask are null. Downstream filters on success or a non-null mask
            // therefore drop it.
            ViewAnalysis(
                view, false, t.message ?: t::class.java.simpleName, elapsedMs, bitmap.width, bitmap.height,
                0, 0, 0, 0.0, 0.0, 0.0,
                null, null, null, null, null, null, null, null, null, null, null, null,
                0.0, null,
            )
        } finally {
            // The MPImage is closed on success and failure alike. An exception from close is
            // swallowed so it cannot replace the returned analysis.
            runCatching { mpImage.close() }
        }
    }

    /**
     * Near torso close-ups supply detail, and far full-body views supply inches-per-pixel scale
     * and yaw references. Each near width is divided by the near/far magnification and multiplied
     * by the matching far scale. Widths and depths then average near and far sources. Waist and
     * hip depths are also de-rotated by estimated yaw on both sides and reconciled. Chest needs
     * both calibration gates; waist and hip also need the lower-torso gate.
     */
    public fun calibrateNearFar(
        userHeightInches: Double,
        userWeightPounds: Double,
        farViews: List<ViewAnalysis>,
        nearFront: ViewAnalysis?,
        nearSide: ViewAnalysis?,
        nearSideView: ScanView,
    ): CalibrationResult {
        // Averages whichever finite values are present, or returns null when none are.
        fun averageAvailable(vararg values: Double?): Double? = averageFinite(values.filterNotNull())

        // Dividing by magnification gives the equivalent far-view pixels, and the far scale turns
        // them into inches. Example: 600 near pixels at 2.0× with 0.1 in/px gives 300 far pixels,
        // or 30 in. Null, non-finite or non-positive inputs give null.
        fun calibratedWidth(nearPixels: Double?, magnification: Double?, farScale: Double?): Double? {
            if (nearPixels == null || magnification == null || farScale == null) return null
            if (!nearPixels.isFinite() || !magnification.isFinite() || !farScale.isFinite()) return null
            if (nearPixels <= 0.0 || magnification <= 0.0 || farScale <= 0.0) return null
            return farScale * (nearPixels / magnification)
        }

        // Inverts side = depth·cos θ + width·sin θ to get depth = (side − width·sin θ) / cos θ.
        // Yaw is clamped to 0–42°, and under 2° the raw depth is returned. Example: side 10, front
        // width 14, yaw 20° gives (10 − 14·0.342) / 0.940 ≈ 5.55 in.
        fun deprojectLowerTorsoDepth(sideDepth: Double?, frontWidth: Double?, yawDegrees: Double?): Double? {
            if (sideDepth == null || frontWidth == null || yawDegrees == null) return null
            if (!sideDepth.isFinite() || !frontWidth.isFinite() || !yawDegrees.isFinite()) return null
            if (sideDepth <= 0.0 || frontWidth <= 0.0) return null
            val yaw = yawDegrees.coerceIn(0.0, 42.0)
            if (yaw < 2.0) return sideDepth
            val radians = yaw * PI / 180.0
            val cosine = cos(radians)
            if (!cosine.isFinite() || cosine <= 0.15) return null
            // Removes the front-width share projected into the side depth by the estimated yaw.
            val corrected = (sideDepth - sin(radians) * frontWidth) / cosine
            // The corrected depth is accepted only above 3 in, below 108% of the raw side depth
            // and below 110% of the front width. Anything else, such as a negative result when
            // width·sin θ exceeds the side depth, yields null rather than a clamped value. The
            // 5.55 in example passes all three tests.
            if (corrected.isFinite() && corrected > 3.0 && corrected < sideDepth * 1.08 && corrected < frontWidth * 1.1) {
                return corrected
            }
            return null
        }

        // Converts a view's horizontal-only shoulder or hip landmark span into inches with that
        // view's mask measurement scale. Returns null when the mask, span or scale is absent or
        // non-positive.
        fun horizontalSpanInches(analysis: ViewAnalysis?, shoulders: Boolean): Double? {
            if (analysis == null) return null
            val mask = analysis.mask ?: return null
            val scale = mask.measurementScaleInchesPerPixel
            val span = (if (shoulders) analysis.shoulderHorizontalSpanPixels else analysis.hipHorizontalSpanPixels)
                ?: return null
            if (span.isFinite() && span > 0.0 && scale.isFinite() && scale > 0.0) {
                return span * scale
            }
            return null
        }

        // In a true profile the left and right landmarks overlap horizontally, so the projected
        // span over the front/back reference span approximates sin(yaw). The median of the
        // shoulder and hip ratios goes through asin. Example: 4 in projected against 16 in
        // reference gives 0.25, about 14.5°. Returns null when no ratio can be formed.
        fun estimateSideYawDegrees(referenceShoulder: Double?, referenceHip: Double?, analysis: ViewAnalysis?): Double? {
            if (analysis == null) return null
            val ratios = ArrayList<Double>()
            fun add(projected: Double?, reference: Double?) {
                if (projected != null && reference != null && projected.isFinite() && reference.isFinite() &&
                    projected > 0.0 && reference > 0.0
                ) {
                    // Capping the ratio at 0.94 keeps asin finite and bounds yaw near 70°, which
                    // the 42° gates then reject.
                    ratios.add((projected / reference).coerceIn(0.0, 0.94))
                }
            }
            add(horizontalSpanInches(analysis, true), referenceShoulder)
            add(horizontalSpanInches(analysis, false), referenceHip)
            return median(ratios)?.let { Math.toDegrees(asin(it)) }
        }

        // Picks the first failing lower-torso condition, in the same order the gates are
        // evaluated. It returns a code and a sentence that feed the waist and hip diagnostics when
        // those values are withheld.
        fun lowerTorsoReason(
            frontPass: Boolean,
            sidePass: Boolean,
            sameSideYaw: Double?,
            oppositeSideYaw: Double?,
            waistDepth: Double?,
            hipDepth: Double?,
            waistSpread: Double?,
            hipSpread: Double?,
        ): Pair<String, String> {
            if (!frontPass) {
                return "FRONT_CALIBRATION_GATE" to "Front near/far calibration or torso quality gate failed."
            }
            if (!sidePass) {
                return "SIDE_CALIBRATION_GATE" to "Side near/far calibration or torso quality gate failed."
            }
            if (sameSideYaw == null || oppositeSideYaw == null) {
                return "SIDE_YAW_UNAVAILABLE" to
                    "Both side-view yaw estimates were required but one was unavailable."
            }
            if (sameSideYaw > 42.0 || oppositeSideYaw > 42.0) {
                return "SIDE_YAW_OUT_OF_RANGE" to
                    "A side-view yaw estimate exceeded the 42 degree diagnostic limit."
            }
            if (waistDepth == null || hipDepth == null) {
                return "LOWER_TORSO_DEPTH_INVALID" to "A lower-torso depth could not be safely deprojected."
            }
            if ((waistSpread != null && waistSpread > 20.0) || (hipSpread != null && hipSpread > 20.0)) {
                return "LOWER_TORSO_CROSS_VIEW_DISAGREEMENT" to
                    "Corrected lower-torso depths disagreed by more than 20 percent."
            }
            // Fallback when none of the listed conditions explains a withheld value.
            return "LOWER_TORSO_CONSENSUS_UNAVAILABLE" to "Lower-torso consensus was unavailable."
        }

        // Largest deviation from the median as a percentage of the median: [2.0, 2.1, 1.9] gives
        // 0.1 / 2.0 = 5%. A single ratio gives 0%, and an empty list gives null.
        fun ratioSpread(values: List<Double>): Double? {
            val center = median(values) ?: return null
            if (center <= 0.0) return null
            val maxDeviation = values.maxOfOrNull { abs(it - center) } ?: return null
            return maxDeviation / center * 100.0
        }

        // Magnification is the median of near-to-far pixel ratios of matching spans, paired with
        // their spread. The torso span is always tried, and shoulder and hip distances are added
        // only when includeSpans is set. Spans of 1 px or less are skipped. Example: a torso of
        // 400 px near and 200 px far gives 2.0.
        fun magnification(near: ViewAnalysis?, far: ViewAnalysis?, includeSpans: Boolean): Pair<Double?, Double?> {
            if (near == null || far == null) return null to null
            val ratios = ArrayList<Double>()
            fun addRatio(nearPixels: Double?, farPixels: Double?) {
                if (nearPixels != null && farPixels != null && nearPixels.isFinite() && farPixels.isFinite() &&
                    nearPixels > 1.0 && farPixels > 1.0
                ) {
                    ratios.add(nearPixels / farPixels)
                }
            }
            addRatio(near.torsoSpanPixels, far.torsoSpanPixels)
            if (includeSpans) {
                addRatio(near.shoulderSpanPixels, far.shoulderSpanPixels)
                addRatio(near.hipSpanPixels, far.hipSpanPixels)
            }
            return median(ratios) to ratioSpread(ratios)
        }

        // Both near views, front and side, are judged by CalibrationCaptureAcceptance under the
        // NEAR_FRONT step. A null analysis fails.
        fun nearTorsoGate(analysis: ViewAnalysis?): Boolean =
            analysis != null && CalibrationCaptureAcceptance.decide(CalibrationStep.NEAR_FRONT, analysis).accepted

        // Agreeing depths select the smaller value; larger disagreement withholds the depth.
        fun upperBiasedProjectionConsensus(
            first: Double?,
            second: Double?,
            maxSpreadPercent: Double = 20.0,
        ): Pair<Double?, Double?> {
            // Both inputs must be finite and positive; otherwise neither a depth nor a spread is
            // reported.
            if (first == null || second == null || !first.isFinite() || !second.isFinite() ||
                first <= 0.0 || second <= 0.0
            ) {
                return null to null
            }
            val mean = (first + second) / 2.0
            if (!mean.isFinite() || mean <= 0.0) return null to null
            // Spread is the difference over the mean. 8 and 9 give 1 / 8.5 ≈ 11.8%, within 20%, so
            // 8 is returned with 11.8. For 8 and 11 (31.6%) the depth is null, but the spread is
            // still returned for the diagnostics.
            val spread = abs(first - second) / mean * 100.0
            if (spread.isFinite() && spread <= maxSpreadPercent) {
                return min(first, second) to spread
            }
            return null to spread.takeIf { it.isFinite() }
        }

        // Only the first far view of each kind is used. The far view matching nearSideView is the
        // calibration side, and whichever of LEFT_SIDE or RIGHT_SIDE differs from it is the
        // opposite side.
        val farFront = farViews.firstOrNull { it.view == ScanView.FRONT }
        val farBack = farViews.firstOrNull { it.view == ScanView.BACK }
        val farSameSide = farViews.firstOrNull { it.view == nearSideView }
        val farOppositeSide = farViews.firstOrNull {
            it.view != nearSideView && (it.view == ScanView.LEFT_SIDE || it.view == ScanView.RIGHT_SIDE)
        }
        val nearFrontGate = nearTorsoGate(nearFront)
        val nearSideGate = nearTorsoGate(nearSide)
        val (frontMagnification, frontRatioSpread) = magnification(nearFront, farFront, true)
        // The side magnification rests on the torso span alone, so whenever it exists it has one
        // ratio and a 0% spread.
        val (sideMagnification, sideRatioSpread) = magnification(nearSide, farSameSide, false)
        // Reference spans average far front and far back when both exist, otherwise whichever
        // exists. Both yaw estimates divide by them.
        val referenceShoulderSpan = averageAvailable(
            horizontalSpanInches(farFront, true),
            horizontalSpanInches(farBack, true),
        )
        val referenceHipSpan = averageAvailable(
            horizontalSpanInches(farFront, false),
            horizontalSpanInches(farBack, false),
        )
        val sameSideYaw = estimateSideYawDegrees(referenceShoulderSpan, referenceHipSpan, farSameSide)
        val oppositeSideYaw = estimateSideYawDegrees(referenceShoulderSpan, referenceHipSpan, farOppositeSide)
        // The near front view is scaled with the far front scale, and the near side view with the
        // far same-side scale.
        val frontScale = farFront?.mask?.measurementScaleInchesPerPixel
        val sideScale = farSameSide?.mask?.measurementScaleInchesPerPixel
        val nearFrontChest = calibratedWidth(nearFront?.mask?.chestWidthPixels, frontMagnification, frontScale)
        val nearFrontWaist = calibratedWidth(nearFront?.mask?.waistWidthPixels, frontMagnification, frontScale)
        val nearFrontHip = calibratedWidth(nearFront?.mask?.hipWidthPixels, frontMagnification, frontScale)
        val nearSideChest = calibratedWidth(nearSide?.mask?.chestWidthPixels, sideMagnification, sideScale)
        val nearSideWaist = calibratedWidth(nearSide?.mask?.waistWidthPixels, sideMagnification, sideScale)
        val nearSideHip = calibratedWidth(nearSide?.mask?.hipWidthPixels, sideMagnification, sideScale)
        // Widths average near front with far back. Depths average near side with the far opposite
        // side, whose horizontal mask widths serve as body depth.
        val chestWidth = averageAvailable(nearFrontChest, farBack?.mask?.chestWidthInches)
        val waistWidth = averageAvailable(nearFrontWaist, farBack?.mask?.waistWidthInches)
        val hipWidth = averageAvailable(nearFrontHip, farBack?.mask?.hipWidthInches)
        val chestDepth = averageAvailable(nearSideChest, farOppositeSide?.mask?.chestWidthInches)
        val waistDepth = averageAvailable(nearSideWaist, farOppositeSide?.mask?.waistWidthInches)
        val hipDepth = averageAvailable(nearSideHip, farOppositeSide?.mask?.hipWidthInches)
        // The calibration side is de-rotated from the near-side width and the opposite side from
        // its far mask width. Each uses its own yaw and the same averaged front width.
        val sameSideWaistDepth = deprojectLowerTorsoDepth(nearSideWaist, waistWidth, sameSideYaw)
        val oppositeSideWaistDepth = deprojectLowerTorsoDepth(
            farOppositeSide?.mask?.waistWidthInches,
            waistWidth,
            oppositeSideYaw,
        )
        val sameSideHipDepth = deprojectLowerTorsoDepth(nearSideHip, hipWidth, sameSideYaw)
        val oppositeSideHipDepth = deprojectLowerTorsoDepth(
            farOppositeSide?.mask?.hipWidthInches,
            hipWidth,
            oppositeSideYaw,
        )
        // Waist and hip circumferences use only these consensus depths. The averaged waistDepth
        // and hipDepth are reported as raw values.
        val (correctedWaistDepth, waistSpread) = upperBiasedProjectionConsensus(sameSideWaistDepth, oppositeSideWaistDepth)
        val (correctedHipDepth, hipSpread) = upperBiasedProjectionConsensus(sameSideHipDepth, oppositeSideHipDepth)
        // A calibration pass needs an accepted near view, a magnification above 1.05 and a ratio
        // spread of at most 10%. A null spread counts as 100 and fails.
        val frontCalibrationPass = nearFrontGate && frontMagnification != null && frontMagnification > 1.05 &&
            (frontRatioSpread ?: 100.0) <= 10.0
        val sideCalibrationPass = nearSideGate && sideMagnification != null && sideMagnification > 1.05 &&
            (sideRatioSpread ?: 100.0) <= 10.0
        // Every lower-torso condition must hold at once: both yaws known and at most 42°, both
        // consensus depths present, and both spreads present and at most 20%.
        val lowerTorsoPass = sameSideYaw != null && oppositeSideYaw != null &&
            sameSideYaw <= 42.0 && oppositeSideYaw <= 42.0 &&
            correctedWaistDepth != null && correctedHipDepth != null &&
            waistSpread != null && hipSpread != null &&
            waistSpread <= 20.0 && hipSpread <= 20.0
        // Chest uses averaged width and depth with no yaw correction, so only the two calibration
        // gates guard it.
        val calibratedChest = if (frontCalibrationPass && sideCalibrationPass) {
            ellipseCircumference(chestWidth, chestDepth)
        } else null
        val calibratedWaist = if (frontCalibrationPass && sideCalibrationPass && lowerTorsoPass) {
            ellipseCircumference(waistWidth, correctedWaistDepth)
        } else null
        val calibratedHip = if (frontCalibrationPass && sideCalibrationPass && lowerTorsoPass) {
            ellipseCircumference(hipWidth, correctedHipDepth)
        } else null

        val notes = ArrayList<String>()
        val lowerTorsoDecision = lowerTorsoReason(
            frontCalibrationPass,
            sideCalibrationPass,
            sameSideYaw,
            oppositeSideYaw,
            correctedWaistDepth,
            correctedHipDepth,
            waistSpread,
            hipSpread,
        )
        // Chest's withheld reason is always CHEST_CALIBRATION_GATE, because chest depends only on
        // the calibration gates.
        val chestDiagnostic = CalibrationMeasurementDiagnostic(
            "chest",
            if (calibratedChest != null) CalibrationMeasurementStatus.PASS else CalibrationMeasurementStatus.WITHHELD,
            if (calibratedChest != null) "RELEASED" else "CHEST_CALIBRATION_GATE",
            if (calibratedChest != null) {
                "Chest passed front and side calibration gates."
            } else {
                "Chest was withheld because calibration gates did not pass."
            },
            calibratedChest,
            chestDepth,
            null,
            "front/side gates; spread <= 10%",
            listOf("near-front", "far-back", "near-side", "far-side"),
        )
        val waistDiagnostic = CalibrationMeasurementDiagnostic(
            "waist",
            if (calibratedWaist != null) CalibrationMeasurementStatus.PASS else CalibrationMeasurementStatus.WITHHELD,
            if (calibratedWaist != null) "RELEASED" else lowerTorsoDecision.first,
            if (calibratedWaist != null) "Waist passed lower-torso consensus." else lowerTorsoDecision.second,
            calibratedWaist,
            waistDepth,
            null,
            "yaw <= 42 deg; bilateral spread <= 20%",
            listOf("near-front", "far-back", "near-side", "far-side"),
        )
        // The condition is written the other way round from waist but chooses the same way:
        // RELEASED when a hip value exists, the lower-torso reason otherwise.
        val hipDiagnostic = CalibrationMeasurementDiagnostic(
            "hips",
            if (calibratedHip != null) CalibrationMeasurementStatus.PASS else CalibrationMeasurementStatus.WITHHELD,
            if (calibratedHip == null) lowerTorsoDecision.first else "RELEASED",
            if (calibratedHip != null) "Hips passed lower-torso consensus." else lowerTorsoDecision.second,
            calibratedHip,
            hipDepth,
            null,
            "yaw <= 42 deg; bilateral spread <= 20%",
            listOf("near-front", "far-back", "near-side", "far-side"),
        )
        val diagnostics = listOf(chestDiagnostic, waistDiagnostic, hipDiagnostic)
        notes += "Height establishes the absolute body-scale anchor."
        notes += "Weight is recorded as a plausibility/context input and does not alter the circumference equations."
        notes += "Tape measurements are intentionally absent from calibration and may only be used after this report for blind validation."
        notes += "Near images use a torso-only quality gate; intentionally cropped near views are not rejected merely because feet are outside the image."
        notes += "Near-to-far magnification is estimated from matching pose geometry, then near torso pixels are mapped back into the far-view physical scale."
        notes += "Engine 8 retains side-view yaw estimation from projected left/right shoulder and hip landmark separation relative to front/back reference spans."
        notes += "Lower-torso waist/hip side depth is deprojected for estimated side rotation before bilateral corrected-depth consensus."
        notes += "Chest remains on the POC12 circumference path as a regression control; no Engine 8 lower-torso consensus is applied to chest."
        notes += "No tape value, target circumference, or tape-derived correction factor is present in the Engine 8 calibration equations."
        notes += "Capture posture requirement: stand naturally upright; do not slouch, arch, flex, or intentionally draw in the abdomen; breathe normally."
        notes += "Capture clothing requirement: minimal clothing works best; loose fabric, thick materials, bulky seams, tight straps/elastic, and compression that reshapes the body can reduce contour accuracy."
        notes += if (frontCalibrationPass) {
            "Front near/far calibration and torso-only quality gates passed."
        } else {
            "Front near/far calibration or torso-only quality gate failed; measurements were withheld."
        }
        notes += if (sideCalibrationPass) {
            "Side near/far calibration and torso-only quality gates passed."
        } else {
            "Side near/far calibration or torso-only quality gate failed; measurements were withheld."
        }
        notes += "Engine 8 models residual side projection as one-sided upper bias: when both independently corrected side depths agree within 20%, the lower corrected depth is selected; larger disagreement is withheld."
        notes += if (lowerTorsoPass) {
            "Both side views produced usable rotation correction and bilateral lower-torso depth consensus."
        } else {
            "Side-rotation correction or bilateral depth agreement was outside the Engine 8 diagnostic range; lower-torso measurements were withheld."
        }
        // The raw depth fields receive the near/far averaged side depths. The corrected fields
        // receive the consensus values that fed waist and hip.
        return CalibrationResult(
            userHeightInches,
            userWeightPounds,
            frontMagnification,
            sideMagnification,
            frontRatioSpread,
            sideRatioSpread,
            nearFrontGate,
            nearSideGate,
            sameSideYaw,
            oppositeSideYaw,
            waistDepth,
            sameSideWaistDepth,
            oppositeSideWaistDepth,
            waistSpread,
            correctedWaistDepth,
            hipDepth,
            sameSideHipDepth,
            oppositeSideHipDepth,
            hipSpread,
            correctedHipDepth,
            calibratedChest,
            calibratedWaist,
            calibratedHip,
            notes,
            diagnostics,
        )
    }

    /**
     * Builds a whole-scan summary from standard full-body views. Only successful analyses
     * contribute masks. Widths average front and back, depths average right and left, and each
     * circumference is released only when cross-view scale agrees and its own confidence reaches
     * the floor. The status picks the first blocking reason in a fixed priority.
     */
    public fun combine(
        userHeightInches: Double,
        views: List<ViewAnalysis>,
    ): HybridMeasurementSummary {
        // Depends on the exact "full-body framing rejected" phrase built in buildViewAnalysis, so
        // rewording that message stops this detection.
        val framingFailures = views.filter { !it.success && "full-body framing rejected" in it.message }
        val primaryViews = views.filter(ViewAnalysis::success)
        val front = primaryViews.firstOrNull { it.view == ScanView.FRONT }
        val back = primaryViews.firstOrNull { it.view == ScanView.BACK }
        val rightSide = primaryViews.firstOrNull { it.view == ScanView.RIGHT_SIDE }
        val leftSide = primaryViews.firstOrNull { it.view == ScanView.LEFT_SIDE }

        val frontMask = front?.mask
        val backMask = back?.mask
        val rightMask = rightSide?.mask
        val leftMask = leftSide?.mask

        val sideMasks = listOfNotNull(rightMask, leftMask)
        val chestWidths = listOfNotNull(frontMask?.chestWidthInches, backMask?.chestWidthInches)
        val waistWidths = listOfNotNull(frontMask?.waistWidthInches, backMask?.waistWidthInches)
        val hipWidths = listOfNotNull(frontMask?.hipWidthInches, backMask?.hipWidthInches)
        val chestDepths = sideMasks.mapNotNull { it.chestWidthInches }
        val waistDepths = sideMasks.mapNotNull { it.waistWidthInches }
        val hipDepths = sideMasks.mapNotNull { it.hipWidthInches }

        val chestWidth = averageFinite(chestWidths)
        val waistWidth = averageFinite(waistWidths)
        val hipWidth = averageFinite(hipWidths)
        val chestDepth = averageFinite(chestDepths)
        val waistDepth = averageFinite(waistDepths)
        val hipDepth = averageFinite(hipDepths)

        // Averages every submitted view, failed ones included, so an analysis that failed with
        // quality 0 pulls it down.
        val captureQuality = averageFinite(views.map(ViewAnalysis::qualityScore)) ?: 0.0
        // Per-view scale prefers the pose-stature scale and falls back to the mask-height scale.
        // Every view with a mask counts, whether it succeeded or not.
        val scaleValues = views.mapNotNull { analysis ->
            analysis.mask?.let { mask ->
                (mask.poseScaleInchesPerPixel ?: mask.inchesPerPixel)
                    .takeIf { it.isFinite() && it > 0.0 }
            }
        }
        val medianScale = median(scaleValues)
        // Spread is the worst deviation from the median in percent: 0.100, 0.104 and 0.098 in/px
        // give a median of 0.100 and a spread of 4%.
        val scaleSpread = medianScale?.let { median ->
            if (median > 0.0 && scaleValues.isNotEmpty()) {
                scaleValues.maxOf { abs(it - median) / median * 100.0 }
            } else {
                null
            }
        }
        // At least three finite scales and a spread of at most 8% are required. With only two
        // views the gate fails however well they agree.
        val scaleConsistencyPass = scaleSpread != null && scaleValues.size >= 3 && scaleSpread <= 8.0

        // Width confidences come from front and back, depth confidences from the side masks. The
        // agreement inputs compare front with back and right with left.
        val chestConfidence = measurementConfidence(
            listOfNotNull(frontMask?.chestWidthConfidence, backMask?.chestWidthConfidence),
            sideMasks.map { it.chestWidthConfidence },
            captureQuality,
            pairAgreementPercent(frontMask?.chestWidthInches, backMask?.chestWidthInches),
            pairAgreementPercent(rightMask?.chestWidthInches, leftMask?.chestWidthInches),
        )
        val waistConfidence = measurementConfidence(
            listOfNotNull(frontMask?.waistWidthConfidence, backMask?.waistWidthConfidence),
            sideMasks.map { it.waistWidthConfidence },
            captureQuality,
            pairAgreementPercent(frontMask?.waistWidthInches, backMask?.waistWidthInches),
            pairAgreementPercent(rightMask?.waistWidthInches, leftMask?.waistWidthInches),
        )
        val hipConfidence = measurementConfidence(
            listOfNotNull(frontMask?.hipWidthConfidence, backMask?.hipWidthConfidence),
            sideMasks.map { it.hipWidthConfidence },
            captureQuality,
            pairAgreementPercent(frontMask?.hipWidthInches, backMask?.hipWidthInches),
            pairAgreementPercent(rightMask?.hipWidthInches, leftMask?.hipWidthInches),
        )

        // Each circumference needs the shared scale gate and its own confidence.
        // ellipseCircumference still returns null if the width or depth is absent.
        val chestCircumference = if (scaleConsistencyPass && chestConfidence >= MIN_REPORTABLE_MEASUREMENT_CONFIDENCE) {
            ellipseCircumference(chestWidth, chestDepth)
        } else null
        val waistCircumference = if (scaleConsistencyPass && waistConfidence >= MIN_REPORTABLE_MEASUREMENT_CONFIDENCE) {
            ellipseCircumference(waistWidth, waistDepth)
        } else null
        val hipCircumference = if (scaleConsistencyPass && hipConfidence >= MIN_REPORTABLE_MEASUREMENT_CONFIDENCE) {
            ellipseCircumference(hipWidth, hipDepth)
        } else null
        // The shoulder estimate receives every view, failed ones flagged through success, with raw
        // shoulder span pixels and the same preferred scale. It runs only when scale consistency
        // passes.
        val shoulderEstimate = if (scaleConsistencyPass) {
            val scaledViews = views.map { analysis ->
                ScaledShoulderView(
                    analysis.view,
                    analysis.shoulderSpanPixels,
                    analysis.mask?.let { mask ->
                        mask.poseScaleInchesPerPixel ?: mask.inchesPerPixel
                    },
                    analysis.success,
                )
            }
            PersonalCalibrationShoulderCircumference.estimate(scaledViews)
        } else null

        // Only adds a note above 18%; it does not gate any measurement here.
        val sideConsistency = sideAgreementPercent(rightMask, leftMask)
        // Mean of the three measurement confidences, including those below the floor.
        val estimateConfidence = averageFinite(listOf(chestConfidence, waistConfidence, hipConfidence)) ?: 0.0
        val notes = ArrayList<String>()
        notes += "Primary absolute scale: entered profile height."
        notes += "Pose structure: MediaPipe world landmarks."
        notes += "External body edges: MediaPipe segmentation mask."
        notes += "Torso extraction revision: rows intersecting pose-estimated arms are rejected instead of clipping the body silhouette to a narrow side corridor."
        notes += "Width stability is measured across several neighboring mask rows."
        notes += "Circumference model: averaged front/back width plus averaged right/left depth using an ellipse approximation."
        notes += "Extraction confidence is capped by the weakest contributing view and reduced for arm-row overlap or corridor capping; it is not a proven accuracy percentage."
        notes += "Framing diagnostics use the torso-connected segmentation component plus a pose-derived head/foot proxy; edge contact from unrelated mask regions no longer controls the gate."
        notes += "Cross-view scale is derived from the 71-inch height anchor and a pose-stature proxy; measurements are withheld when scale spread across views exceeds 8%."
        notes += "Close-fitting clothing or underwear is required; loose garments are part of the visible silhouette and cannot be treated as body edges."
        notes += "Original selected images are read-only and are never overwritten."
        notes += "Black-background images and geometry overlays are diagnostic previews only; overlays show component bounds, safety margins, pose landmarks, and chest/waist/hip row bands."
        notes += "No profile measurements are updated by this POC."
        if (medianScale != null && scaleSpread != null) {
            notes += "Cross-view scale median=${format(medianScale)} in/px; maximum deviation=${format(scaleSpread)}%; consistency gate=${if (scaleConsistencyPass) "PASS" else "FAIL"}."
        } else {
            notes += "Cross-view scale consistency could not be established from at least three views."
        }
        if (framingFailures.isNotEmpty()) {
            notes += "Full-body framing failed for ${framingFailures.joinToString(", ") { it.view.name }}; circumference estimates were withheld."
        }
        if (!scaleConsistencyPass) {
            notes += "Cross-view scale consistency failed; circumference estimates were withheld rather than forcing the views to agree."
        }

        if (frontMask == null) notes += "Front segmentation was unavailable or rejected; circumference estimates were withheld."
        if (sideMasks.isEmpty()) notes += "No side segmentation was available; circumference estimates were withheld."
        if (sideMasks.size == 1) notes += "Only one side was available; right/left agreement could not be checked."
        if (sideConsistency != null && sideConsistency > 18.0) {
            notes += "Right and left side depth estimates disagree substantially."
        }
        if (captureQuality < MIN_REPORTABLE_MEASUREMENT_CONFIDENCE) notes += "Pose or framing quality is below the intended measurement threshold."
        if (chestConfidence < MIN_REPORTABLE_MEASUREMENT_CONFIDENCE) notes += "Chest estimate was withheld because internal consistency was too weak."
        if (waistConfidence < MIN_REPORTABLE_MEASUREMENT_CONFIDENCE) notes += "Waist estimate was withheld because internal consistency was too weak."
        if (hipConfidence < MIN_REPORTABLE_MEASUREMENT_CONFIDENCE) notes += "Hip estimate was withheld because internal consistency was too weak."

        // Priority order: no successful view, then framing failures, then scale inconsistency,
        // then nothing released. The first match wins.
        val status = when {
            primaryViews.isEmpty() -> "NO USABLE POSE"
            framingFailures.isNotEmpty() -> "FULL-BODY FRAMING REQUIRED - MEASUREMENTS WITHHELD"
            !scaleConsistencyPass -> "CROSS-VIEW SCALE INCONSISTENT - MEASUREMENTS WITHHELD"
            chestCircumference == null && waistCircumference == null && hipCircumference == null &&
                shoulderEstimate == null -> "POSE/SEGMENTATION COMPLETE - MEASUREMENTS WITHHELD"
            else -> "PIPELINE RESULT - ACCURACY NOT YET TAPE-VALIDATED"
        }

        // Quality and overall confidence are clamped to 0–1. Shoulder joint width averages front
        // and back, and torso length averages all successful views.
        return HybridMeasurementSummary(
            userHeightInches,
            status,
            captureQuality.coerceIn(0.0, 1.0),
            estimateConfidence.coerceIn(0.0, 1.0),
            chestConfidence,
            waistConfidence,
            hipConfidence,
            chestCircumference,
            waistCircumference,
            hipCircumference,
            shoulderEstimate,
            averageFinite(listOfNotNull(front?.shoulderJointWidthInches, back?.shoulderJointWidthInches)),
            averageFinite(primaryViews.mapNotNull(ViewAnalysis::torsoLengthInches)),
            sideConsistency,
            false,
            notes,
            views,
        )
    }

    /**
     * Turns one detection result into a ViewAnalysis: pixel spans from normalized landmarks,
     * physical lengths from world landmarks scaled by the entered height, mask geometry from the
     * first segmentation mask, and a weighted quality score. The view counts as successful only
     * when a mask exists and at least one framing check passes.
     */
    private fun buildViewAnalysis(
        view: ScanView,
        bitmap: Bitmap,
        result: PoseLandmarkerResult,
        inferenceMs: Long,
        userHeightInches: Double,
    ): ViewAnalysis {
        // Euclidean pixel distance between two normalized landmarks. Returns null when any
        // coordinate is non-finite or the distance is 1 px or less.
        fun pixelDistance(landmarks: List<NormalizedLandmark>, image: Bitmap, first: Int, second: Int): Double? {
            val firstX = coordinate(landmarks[first], "x") * image.width
            val firstY = coordinate(landmarks[first], "y") * image.height
            val secondX = coordinate(landmarks[second], "x") * image.width
            val secondY = coordinate(landmarks[second], "y") * image.height
            if (listOf(firstX, firstY, secondX, secondY).any { !it.isFinite() }) return null
            return sqrt((firstX - secondX).pow(2) + (firstY - secondY).pow(2)).takeIf { it > 1.0 }
        }

        // Horizontal-only pixel separation used by yaw estimation. Returns null for non-finite x
        // or a span of 0.5 px or less.
        fun pixelHorizontalSpan(landmarks: List<NormalizedLandmark>, image: Bitmap, first: Int, second: Int): Double? {
            val firstX = coordinate(landmarks[first], "x") * image.width
            val secondX = coordinate(landmarks[second], "x") * image.width
            if (firstX.isFinite() && secondX.isFinite()) {
                val span = abs(firstX - secondX)
                if (span > 0.5) return span
            }
            return null
        }

        val poseLandmarks = result.landmarks().firstOrNull()
        val worldLandmarks = result.worldLandmarks().firstOrNull()
        val masks = result.extractSegmentationMasks()

        // All 33 landmarks must be present because indices up to 32 are read below.
        if (poseLandmarks == null || worldLandmarks == null || poseLandmarks.size < 33 || worldLandmarks.size < 33) {
            return ViewAnalysis(
                view, false, "No complete 33-landmark pose was returned.", inferenceMs, bitmap.width, bitmap.height,
                poseLandmarks?.size ?: 0, worldLandmarks?.size ?: 0, masks.size, 0.0, 0.0, 0.0,
                null, null, null, null, null, null, null, null, null, null, null, null,
                0.0, null,
            )
        }

        // Nose, shoulders, hips, knees, ankles, heels and foot indices in the MediaPipe pose
        // numbering. Their mean confidence becomes the landmark confidence.
        val keyIndices = intArrayOf(0, 11, 12, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32)
        val visibleKeyPoints = keyIndices.map { index -> confidenceOf(poseLandmarks[index]) }
        val landmarkConfidence = visibleKeyPoints.average().coerceIn(0.0, 1.0)
        // Shoulder and hip confidences go to CalibrationSideLandmarkPolicy, whose result supplies
        // the visibility score and the three direction fields passed at the end.
        val primaryVisibility = CalibrationSideLandmarkPolicy.evaluate(
            view,
            confidenceOf(poseLandmarks[11]),
            confidenceOf(poseLandmarks[23]),
            confidenceOf(poseLandmarks[12]),
            confidenceOf(poseLandmarks[24]),
        )
        val visibilityScore = primaryVisibility.expectedVisibleConfidence
        // Vertical spread of the key landmarks in normalized units. It is clamped to 0–1.5 because
        // landmarks can lie outside the frame.
        val coreSamples = keyIndices.map { coordinate(poseLandmarks[it], "y") }
            .filter { it.isFinite() }
        val visibleHeightSpan = if (coreSamples.isEmpty()) 0.0 else {
            (coreSamples.maxOrNull()!! - coreSamples.minOrNull()!!).coerceIn(0.0, 1.5)
        }

        val shoulderSpanPixels = pixelDistance(poseLandmarks, bitmap, 11, 12)
        val hipSpanPixels = pixelDistance(poseLandmarks, bitmap, 23, 24)
        val shoulderHorizontalSpanPixels = pixelHorizontalSpan(poseLandmarks, bitmap, 11, 12)
        val hipHorizontalSpanPixels = pixelHorizontalSpan(poseLandmarks, bitmap, 23, 24)

        val shoulderMidX = (coordinate(poseLandmarks[11], "x") + coordinate(poseLandmarks[12], "x")) * 0.5 * bitmap.width
        val shoulderMidY = (coordinate(poseLandmarks[11], "y") + coordinate(poseLandmarks[12], "y")) * 0.5 * bitmap.height
        val hipMidX = (coordinate(poseLandmarks[23], "x") + coordinate(poseLandmarks[24], "x")) * 0.5 * bitmap.width
        val hipMidY = (coordinate(poseLandmarks[23], "y") + coordinate(poseLandmarks[24], "y")) * 0.5 * bitmap.height
        // Pixel distance from the shoulder midpoint to the hip midpoint, the ratio that
        // calibrateNearFar always uses for magnification.
        val torsoSpanPixels = if (listOf(shoulderMidX, shoulderMidY, hipMidX, hipMidY).all { it.isFinite() }) {
            sqrt((shoulderMidX - hipMidX).pow(2) + (shoulderMidY - hipMidY).pow(2))
                .takeIf { it > 1.0 }
        } else null

        val heelMid = midpoint(point(worldLandmarks[29]), point(worldLandmarks[30]))
        val hipMid = midpoint(point(worldLandmarks[23]), point(worldLandmarks[24]))
        val shoulderMid = midpoint(point(worldLandmarks[11]), point(worldLandmarks[12]))
        val nose = point(worldLandmarks[0])
        val legLength = distance(heelMid, hipMid)
        val torsoPlusLeg = distance(hipMid, shoulderMid) + legLength
        // Stature proxy: heel-to-hip, hip-to-shoulder and a scaled shoulder-to-nose segment.
        val statureProxy = distance(shoulderMid, nose) * 1.42 + torsoPlusLeg
        // For example, 70 in is 1.778 m; with a statureProxy of 1.6 the world scale is 1.111,
        // inside the 0.5–2.0 band that earns full scale quality.
        val heightMeters = 0.0254 * userHeightInches
        // A proxy of 0.4 world units or less is treated as degenerate and leaves the scale NaN,
        // which makes every scaled length below null.
        val worldScale = if (statureProxy > 0.4) heightMeters / statureProxy else Double.NaN
        // Together with the 0.0254 above this equals userHeightInches / statureProxy, e.g. 70 /
        // 1.6 = 43.75 in per world unit.
        val inchesPerWorldUnit = if (worldScale.isFinite()) METERS_TO_INCHES * worldScale else Double.NaN

        val shoulderWidthInches = scaledDistance(worldLandmarks[11], worldLandmarks[12], inchesPerWorldUnit)
        val hipWidthInches = scaledDistance(worldLandmarks[23], worldLandmarks[24], inchesPerWorldUnit)
        val torsoLengthInches = timesOrNull(distance(shoulderMid, hipMid), inchesPerWorldUnit)
        // Upper arm (shoulder to elbow) and thigh (hip to knee) each average whichever side yields
        // a finite length.
        val upperArmLengthInches = averageFinite(
            listOf(
                timesOrNull(distance(point(worldLandmarks[11]), point(worldLandmarks[13])), inchesPerWorldUnit),
                timesOrNull(distance(point(worldLandmarks[12]), point(worldLandmarks[14])), inchesPerWorldUnit),
            ).filterNotNull(),
        )
        val thighLengthInches = averageFinite(
            listOf(
                timesOrNull(distance(point(worldLandmarks[23]), point(worldLandmarks[25])), inchesPerWorldUnit),
                timesOrNull(distance(point(worldLandmarks[24]), point(worldLandmarks[26])), inchesPerWorldUnit),
            ).filterNotNull(),
        )

        // Only the first mask is analyzed, matching numPoses 1.
        val mask = masks.firstOrNull()?.let { mpImage ->
            analyzeMask(view, bitmap, mpImage, poseLandmarks, userHeightInches)
        }

        val fullBodyComponentPass = mask != null && (mask.maskFramingPass || mask.poseFramingPass)

        val maskQuality = if (mask != null && mask.bodyHeightPx > 0) 1.0 else 0.0
        // Framing quality is 1.0 with both checks, 0.82 with pose only, 0.72 with mask only and 0
        // with neither.
        val framingQuality = when {
            mask == null -> 0.0
            mask.maskFramingPass && mask.poseFramingPass -> 1.0
            mask.poseFramingPass -> 0.82
            mask.maskFramingPass -> 0.72
            else -> 0.0
        }
        val scaleQuality = if (worldScale.isFinite() && 0.5 <= worldScale && worldScale <= 2.0) 1.0 else 0.25
        // Weights sum to 1.0. Example: landmark 0.9, mask present, pose-only framing and good
        // scale give 0.342 + 0.22 + 0.246 + 0.1 = 0.908.
        val quality = 0.38 * landmarkConfidence + maskQuality * 0.22 + framingQuality * 0.3 + scaleQuality * 0.1

        // combine matches the rejected-branch text, so that phrase must stay stable.
        val baseMessage = buildString {
            append("Pose and world landmarks detected")
            if (mask == null) append("; segmentation mask unavailable")
            else if (mask.maskFramingPass && mask.poseFramingPass) append("; full-body framing confirmed by torso component and pose margins")
            else if (!mask.maskFramingPass && mask.poseFramingPass) append("; mask edge contact detected but pose margins remain inside frame")
            else if (mask.maskFramingPass && !mask.poseFramingPass) append("; mask framing passes but pose head/foot proxy is close to an edge")
            else append("; full-body framing rejected: pose and torso-component margins are insufficient")
        }

        return ViewAnalysis(
            view,
            fullBodyComponentPass,
            baseMessage,
            inferenceMs,
            bitmap.width,
            bitmap.height,
            poseLandmarks.size,
            worldLandmarks.size,
            masks.size,
            landmarkConfidence,
            visibilityScore,
            visibleHeightSpan,
            shoulderSpanPixels,
            hipSpanPixels,
            shoulderHorizontalSpanPixels,
            hipHorizontalSpanPixels,
            torsoSpanPixels,
            statureProxy,
            worldScale.takeIf { it.isFinite() },
            shoulderWidthInches,
            hipWidthInches,
            torsoLengthInches,
            upperArmLengthInches,
            thighLengthInches,
            quality.coerceIn(0.0, 1.0),
            mask,
            primaryVisibility.directionReady,
            primaryVisibility.expectedVisibleSide,
            primaryVisibility.opposingConfidence,
        )
    }

    /**
     * Masks are optional in the result. Absent masks become an empty list, so masks.size reports
     * 0.
     */
    private fun PoseLandmarkerResult.extractSegmentationMasks(): List<MPImage> =
        segmentationMasks().orElse(emptyList())

    /**
     * Copies the float mask and finds the torso-connected component from a seed between the
     * shoulder and hip midpoints. It runs framing checks on the component bounds and a pose
     * head/foot proxy, picks a scale, measures chest, waist and hip widths in row bands, and saves
     * two PNGs. Returns null for an empty mask size, unusable shoulder or hip y, or no body pixel.
     */
    private fun analyzeMask(
        view: ScanView,
        bitmap: Bitmap,
        mpImage: MPImage,
        poseLandmarks: List<*>,
        userHeightInches: Double,
    ): MaskGeometry? {
        val width = mpImage.width
        val height = mpImage.height
        if (width <= 0 || height <= 0) return null

        // One 32-bit float per pixel, read in native byte order and row-major, so pixel (x, y) is
        // index y·width + x.
        val buffer = ByteBufferExtractor.extract(mpImage, MPImage.IMAGE_FORMAT_VEC32F1).order(ByteOrder.nativeOrder())
        buffer.rewind()
        val floatBuffer = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
        val pixelCount = width * height
        // Guards against a buffer shorter than width·height before the bulk copy.
        if (floatBuffer.remaining() < pixelCount) return null
        val maskData = FloatArray(pixelCount)
        floatBuffer.get(maskData)

        val shoulderY = averageCoordinate(poseLandmarks, intArrayOf(11, 12), "y")
        val hipY = averageCoordinate(poseLandmarks, intArrayOf(23, 24), "y")
        val kneeY = averageCoordinate(poseLandmarks, intArrayOf(25, 26), "y")
        // Averages the shoulder and hip midpoints, falling back to 0.5 (frame centre) when neither
        // is finite.
        val torsoCenterX = averageFinite(
            listOf(
                averageCoordinate(poseLandmarks, intArrayOf(11, 12), "x"),
                averageCoordinate(poseLandmarks, intArrayOf(23, 24), "x"),
            ).filter { it.isFinite() },
        ) ?: 0.5

        if (!shoulderY.isFinite() || !hipY.isFinite()) {
            return null
        }

        // The seed row lies halfway between shoulders and hips, and both seed coordinates are
        // clamped into the mask.
        val seedY = ((shoulderY + hipY) / 2.0).coerceIn(0.0, 1.0)
        val heightPx = height.toDouble()
        val lastRow = height - 1
        val centralComponent = CalibrationTorsoContour.componentContainingSeed(
            maskData,
            width,
            height,
            (width * torsoCenterX).toInt().coerceIn(0, width - 1),
            (seedY * heightPx).toInt().coerceIn(0, lastRow),
        )
        // Uses component bounds when the seed finds a component. Otherwise it uses the bounds of
        // every pixel at or above 0.5 in the whole mask, unrelated regions included.
        val bounds = if (centralComponent != null) {
            intArrayOf(centralComponent.left, centralComponent.top, centralComponent.right, centralComponent.bottom)
        } else {
            globalMaskBounds(maskData, width, height) ?: return null
        }

        val bodyLeftPx = bounds[0]
        val bodyTopPx = bounds[1]
        val bodyRightPx = bounds[2]
        val bodyBottomPx = bounds[3]
        val bodyHeightPx = bodyBottomPx - bodyTopPx + 1
        if (bodyHeightPx <= 0) return null

        // 1.2% of the shorter side, at least 8 px: 1080 gives 12 px and 600 gives 8.
        val safetyMarginPx = max(8, (min(width, height) * 0.012).toInt())
        val bottomMarginPx = lastRow - bodyBottomPx
        // Only top and bottom clearance matter here; contact with the left or right edge does not
        // fail mask framing.
        val maskFramingPass = bodyTopPx > safetyMarginPx && bottomMarginPx > safetyMarginPx

        val noseY = coordinate(poseLandmarks.getOrNull(0), "y")
        val heelY = averageCoordinate(poseLandmarks, intArrayOf(29, 30), "y")
        val footIndexY = averageCoordinate(poseLandmarks, intArrayOf(31, 32), "y")
        // footY is the lower (larger y) of the heel and foot-index averages, or null when neither
        // is finite.
        val footY = averageFinite(listOf(heelY, footIndexY).filter { it.isFinite() })?.let { average ->
            listOf(heelY, footIndexY).filter { it.isFinite() }.maxOrNull() ?: average
        }

        // Head top is extrapolated above the nose by part of the nose-to-shoulder distance.
        val headTopY = if (noseY.isFinite() && shoulderY.isFinite() && shoulderY > noseY) {
            // Nose at 0.10 and shoulders at 0.20 put the head top at 0.10 − 0.052 = 0.048.
            noseY - (shoulderY - noseY) * 0.52
        } else {
            Double.NaN
        }
        val poseHeadTopY = headTopY.takeIf { it.isFinite() }?.let { it * heightPx }
        val poseFootBottomY = footY?.takeIf { it.isFinite() }?.let { it * heightPx }
        val poseBottomMarginPx = poseFootBottomY?.let { lastRow - it }
        // Needs both proxies, each clearing the safety margin in mask pixels.
        val poseFramingPass = poseHeadTopY != null && poseBottomMarginPx != null &&
            poseHeadTopY > safetyMarginPx.toDouble() && poseBottomMarginPx > safetyMarginPx.toDouble()

        // Fallback scale from the component height: 70 in over 1400 px is 0.05 in/px.
        val inchesPerPixel = userHeightInches / bodyHeightPx
        val poseStatureSpanPx = if (poseHeadTopY != null && poseFootBottomY != null && poseFootBottomY > poseHeadTopY) {
            poseFootBottomY - poseHeadTopY
        } else {
            Double.NaN
        }
        // The pose stature span gives the scale only when it covers a plausible share of the frame height.
        val poseScale = if (poseStatureSpanPx.isFinite() && poseStatureSpanPx >= 0.45 * heightPx &&
            poseStatureSpanPx <= 1.05 * heightPx
        ) {
            // E.g. 70 in over a 1300 px head-to-foot span gives about 0.0538 in/px.
            userHeightInches / poseStatureSpanPx
        } else {
            Double.NaN
        }
        // A valid pose scale wins, and all reported inch widths use the chosen scale.
        val measurementScale = if (poseScale.isFinite()) poseScale else inchesPerPixel

        // Chest lies 34% and waist 76% of the way from the shoulder line to the hip line, and the
        // hip plane 12% of hip-to-knee below the hips. With shoulders 0.25, hips 0.55 and knees
        // 0.75 these are 0.352, 0.478 and 0.574.
        val torsoSpanY = hipY - shoulderY
        val chestY = 0.34 * torsoSpanY + shoulderY
        val waistY = torsoSpanY * 0.76 + shoulderY
        val hipPlaneY = if (kneeY.isFinite()) (kneeY - hipY) * 0.12 + hipY else hipY

        // All three planes share the same centre and component pixels; only side views use the
        // component.
        val chest = measureTorsoWidth(
            maskData, width, height, poseLandmarks, view, TorsoPlane.CHEST, chestY, torsoCenterX,
            bodyHeightPx, centralComponent?.pixels, safetyMarginPx,
        )
        val waist = measureTorsoWidth(
            maskData, width, height, poseLandmarks, view, TorsoPlane.WAIST, waistY, torsoCenterX,
            bodyHeightPx, centralComponent?.pixels, safetyMarginPx,
        )
        val hip = measureTorsoWidth(
            maskData, width, height, poseLandmarks, view, TorsoPlane.HIP, hipPlaneY, torsoCenterX,
            bodyHeightPx, centralComponent?.pixels, safetyMarginPx,
        )

        // These rows and radii only place the overlay bands and are reported in the result;
        // measureTorsoWidth derives its own band the same way.
        val chestRowY = (chestY * heightPx).toInt().coerceIn(0, lastRow)
        val waistRowY = (waistY * heightPx).toInt().coerceIn(0, lastRow)
        val hipRowY = (hipPlaneY * heightPx).toInt().coerceIn(0, lastRow)
        val chestRadius = planeRadiusPx(TorsoPlane.CHEST, bodyHeightPx)
        val waistRadius = planeRadiusPx(TorsoPlane.WAIST, bodyHeightPx)
        val hipRadius = planeRadiusPx(TorsoPlane.HIP, bodyHeightPx)

        // Both previews are best-effort, and a failed write stores a null path.
        val blackPreview = saveBlackBackgroundPreview(view, bitmap, maskData, width, height)
        val overlay = saveDiagnosticOverlay(
            view, bitmap, poseLandmarks, width, height,
            bodyLeftPx, bodyTopPx, bodyRightPx, bodyBottomPx, safetyMarginPx,
            poseHeadTopY, poseFootBottomY,
            chestRowY, waistRowY, hipRowY,
            chestRadius, waistRadius, hipRadius,
        )

        return MaskGeometry(
            width,
            height,
            bodyLeftPx,
            bodyTopPx,
            bodyRightPx,
            bodyBottomPx,
            bodyHeightPx,
            safetyMarginPx,
            bodyTopPx,
            bottomMarginPx,
            poseHeadTopY,
            poseFootBottomY,
            poseHeadTopY,
            poseBottomMarginPx,
            maskFramingPass,
            poseFramingPass,
            inchesPerPixel,
            poseScale.takeIf { it.isFinite() },
            measurementScale,
            chestRowY,
            waistRowY,
            hipRowY,
            chestRadius,
            waistRadius,
            hipRadius,
            chest.widthPixels,
            waist.widthPixels,
            hip.widthPixels,
            chest.widthPixels?.times(measurementScale),
            waist.widthPixels?.times(measurementScale),
            hip.widthPixels?.times(measurementScale),
            chest.confidence,
            waist.confidence,
            hip.confidence,
            chest.rowVariationPercent,
            waist.rowVariationPercent,
            hip.rowVariationPercent,
            chest.limbRiskPercent,
            waist.limbRiskPercent,
            hip.limbRiskPercent,
            chest.corridorClipPercent,
            waist.corridorClipPercent,
            hip.corridorClipPercent,
            blackPreview?.absolutePath,
            overlay?.absolutePath,
            centralComponent != null,
            chest.contourRows,
            waist.contourRows,
            hip.contourRows,
            chest.frameRejectedRows,
            waist.frameRejectedRows,
            hip.frameRejectedRows,
            chest.widthRejectedRows,
            waist.widthRejectedRows,
            hip.widthRejectedRows,
            chest.corridorLeftPx,
            chest.corridorRightPx,
            waist.corridorLeftPx,
            waist.corridorRightPx,
            hip.corridorLeftPx,
            hip.corridorRightPx,
        )
    }

    /**
     * Horizontal window around the torso centre that flags capped rows and bounds side-view
     * in-frame contours. Side views size it from body height; front and back views use the
     * normalized shoulder or hip separation times a per-plane factor. Example front view:
     * shoulders 0.20 and hips 0.15 apart give a chest fraction of max(0.27, 0.2325) = 0.27, so at
     * 1000 px the window is 365–635 around 500.
     */
    private fun torsoCorridor(
        poseLandmarks: List<*>,
        view: ScanView,
        plane: TorsoPlane,
        width: Int,
        height: Int,
        centerX: Int,
        bodyHeightPx: Int,
    ): Pair<Int, Int> {
        val leftShoulderX = coordinate(poseLandmarks.getOrNull(11), "x")
        val rightShoulderX = coordinate(poseLandmarks.getOrNull(12), "x")
        val leftHipX = coordinate(poseLandmarks.getOrNull(23), "x")
        val rightHipX = coordinate(poseLandmarks.getOrNull(24), "x")
        val shoulderX = abs(leftShoulderX - rightShoulderX).takeIf { it.isFinite() } ?: 0.0
        val hipX = abs(leftHipX - rightHipX).takeIf { it.isFinite() } ?: 0.0

        // Side example: a body covering 0.9 of the frame gives a chest fraction of 0.243, then
        // clamped to 0.10–0.42.
        val corridorWidthFraction = if (view != ScanView.FRONT && view != ScanView.BACK) {
            val bodyFraction = bodyHeightPx.toDouble() / height
            when (plane) {
                TorsoPlane.CHEST -> bodyFraction * 0.27
                TorsoPlane.WAIST -> bodyFraction * 0.25
                TorsoPlane.HIP -> bodyFraction * 0.30
            }.coerceIn(0.10, 0.42)
        } else {
            when (plane) {
                TorsoPlane.CHEST -> max(shoulderX * 1.35, hipX * 1.55)
                TorsoPlane.WAIST -> max(shoulderX * 1.10, hipX * 1.55)
                TorsoPlane.HIP -> max(shoulderX * 1.08, hipX * 1.95)
            }.coerceIn(0.08, 0.52)
        }
        // The half-width is at least 4 px, and both ends are clamped into the image.
        val halfWidth = max(4, (corridorWidthFraction * width / 2.0).toInt())
        return (centerX - halfWidth).coerceIn(0, width - 1) to
            (centerX + halfWidth).coerceIn(0, width - 1)
    }

    /**
     * Checks whether any upper-arm or forearm segment, left or right, reaches the given row. The
     * segment is interpolated to that row's x. Front and back views flag the row when that x comes
     * within tolerance of the segment bounds; side views defer to
     * CalibrationTorsoContour.sideArmCrossesTorsoCore.
     */
    private fun armIntersectsPlane(
        pose: List<*>,
        width: Int,
        height: Int,
        rowY: Int,
        corridorLeft: Int,
        corridorRight: Int,
        bodyHeightPx: Int,
        sideView: Boolean,
    ): Boolean {
        // 2.2% of body height, at least 4 px: a 900 px body gives 19 px.
        val tolerance = max(4, (bodyHeightPx * 0.022).toInt())
        val segments = arrayOf(
            intArrayOf(11, 13),
            intArrayOf(13, 15),
            intArrayOf(12, 14),
            intArrayOf(14, 16),
        )
        return segments.any { (startIndex, endIndex) ->
            val start = pose.getOrNull(startIndex)
            val end = pose.getOrNull(endIndex)
            val startX = coordinate(start, "x") * width
            val startY = coordinate(start, "y") * height
            val endX = coordinate(end, "x") * width
            val endY = coordinate(end, "y") * height
            if (listOf(startX, startY, endX, endY).any { !it.isFinite() }) {
                return@any false
            }
            val minY = min(startY, endY) - tolerance
            val maxY = max(startY, endY) + tolerance
            // A row outside the arm's vertical extent, widened by the tolerance, cannot intersect.
            if (rowY.toDouble() !in minY..maxY) {
                return@any false
            }
            val denominator = endY - startY
            // A flat segment (equal y) uses its midpoint.
            val t = if (abs(denominator) < 1e-6) {
                0.5
            } else {
                ((rowY.toDouble() - startY) / denominator).coerceIn(0.0, 1.0)
            }
            val rowX = (endX - startX) * t + startX
            if (sideView) {
                CalibrationTorsoContour.sideArmCrossesTorsoCore(rowX, corridorLeft, corridorRight, tolerance)
            } else {
                rowX + tolerance >= corridorLeft && rowX - tolerance <= corridorRight
            }
        }
    }

    /**
     * Half-height of each plane's row band, at least 4 px. A 900 px body gives chest 14, waist 16
     * and hip 21, i.e. bands of 29, 33 and 43 rows unless clipped by the frame.
     */
    private fun planeRadiusPx(plane: TorsoPlane, bodyHeightPx: Int): Int {
        val fraction = when (plane) {
            TorsoPlane.CHEST -> 0.016
            TorsoPlane.WAIST -> 0.018
            TorsoPlane.HIP -> 0.024
        }
        return max(4, (bodyHeightPx * fraction).toInt())
    }

    /**
     * Median absolute deviation as a percentage of centre: widths 100, 102 and 96 around 100 give
     * deviations 0, 2 and 4, median 2, so 2%.
     */
    private fun robustVariationPercent(values: List<Double>, center: Double?): Double? {
        if (center == null || center <= 0.0) return null
        val deviations = values.map { abs(it - center) }
        return median(deviations)?.let { it / center * 100.0 }
    }

    /**
     * Bounding box of every pixel at or above 0.5, as left, top, right, bottom. Returns null when
     * no pixel qualifies, leaving right at -1.
     */
    private fun globalMaskBounds(
        maskData: FloatArray,
        width: Int,
        height: Int,
    ): IntArray? {
        var left = width
        var top = height
        var right = -1
        var bottom = -1
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                if (maskData[row + x] >= 0.5f) {
                    left = min(left, x)
                    top = min(top, y)
                    right = max(right, x)
                    bottom = max(bottom, y)
                }
            }
        }
        return if (right < left || bottom < top) null else intArrayOf(left, top, right, bottom)
    }

    // Breadth-first flood fill from the body pixel nearest to the seed.
    private fun componentBoundsContainingSeed(
        maskData: FloatArray,
        width: Int,
        height: Int,
        seedX: Int,
        seedY: Int,
    ): IntArray? {
        val seed = nearestBodyPixel(maskData, width, height, seedX, seedY) ?: return null
        val pixelCount = width * height
        val visited = BooleanArray(pixelCount)
        val queue = IntArray(pixelCount)
        var queueSize = 0

        fun enqueue(x: Int, y: Int) {
            if (x >= 0 && x < width && y >= 0 && y < height) {
                val index = y * width + x
                if (!visited[index]) {
                    visited[index] = true
                    if (maskData[index] >= MASK_THRESHOLD) {
                        queue[queueSize++] = index
                    }
                }
            }
        }

        val start = seed.second * width + seed.first
        visited[start] = true
        queue[queueSize++] = start
        var left = seed.first
        var right = seed.first
        var top = seed.second
        var bottom = seed.second
        var count = 0
        var head = 0
        while (head < queueSize) {
            val index = queue[head++]
            val x = index % width
            val y = index / width
            count++
            left = min(left, x)
            right = max(right, x)
            top = min(top, y)
            bottom = max(bottom, y)
            enqueue(x - 1, y)
            enqueue(x + 1, y)
            enqueue(x, y - 1)
            enqueue(x, y + 1)
        }
        return if (count >= max(1000, (pixelCount * 0.015).toInt())) intArrayOf(left, top, right, bottom) else null
    }

    private fun nearestBodyPixel(
        maskData: FloatArray,
        width: Int,
        height: Int,
        seedX: Int,
        seedY: Int,
    ): Pair<Int, Int>? {
        val lastColumn = width - 1
        val startX = seedX.coerceIn(0, lastColumn)
        val lastRow = height - 1
        val startY = seedY.coerceIn(0, lastRow)
        if (maskData[startY * width + startX] >= MASK_THRESHOLD) {
            return startX to startY
        }
        val radius = max(12, (min(width, height) * 0.16).toInt())
        for (r in 1..radius) {
            val minX = max(0, startX - r)
            val maxX = min(lastColumn, startX + r)
            val minY = max(0, startY - r)
            val maxY = min(lastRow, startY + r)
            for (x in minX..maxX) {
                if (maskData[minY * width + x] >= MASK_THRESHOLD) return x to minY
                if (maskData[maxY * width + x] >= MASK_THRESHOLD) return x to maxY
            }
            for (y in minY..maxY) {
                if (maskData[y * width + minX] >= MASK_THRESHOLD) return minX to y
                if (maskData[y * width + maxX] >= MASK_THRESHOLD) return maxX to y
            }
        }
        return null
    }

    /**
     * Paints pixels whose mask value is below 0.5 black at mask resolution, rescaling the image
     * first when sizes differ. Any exception yields null instead of failing the analysis.
     */
    private fun saveBlackBackgroundPreview(
        view: ScanView,
        bitmap: Bitmap,
        maskData: FloatArray,
        maskWidth: Int,
        maskHeight: Int,
    ): File? = runCatching {
        val working = if (bitmap.width == maskWidth && bitmap.height == maskHeight) {
            bitmap.ensureArgb8888()
        } else {
            Bitmap.createScaledBitmap(bitmap, maskWidth, maskHeight, true)
        }

        val pixels = IntArray(maskWidth * maskHeight)
        working.getPixels(pixels, 0, maskWidth, 0, 0, maskWidth, maskHeight)
        for (index in pixels.indices) {
            if (maskData[index] < 0.5f) {
                pixels[index] = Color.BLACK
            }
        }
        val black = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888)
        black.setPixels(pixels, 0, maskWidth, 0, 0, maskWidth, maskHeight)

        val fileName = "${view.name.lowercase(Locale.US)}-black-background-${System.currentTimeMillis()}.png"
        val file = File(outputDirectory, fileName)
        file.outputStream().use { output ->
            black.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        // Recycles only a bitmap created here, so the caller's bitmap stays usable.
        if (working !== bitmap) {
            working.recycle()
        }
        black.recycle()
        file
    }.getOrNull()

    /**
     * Draws on a mutable copy at mask resolution: green body bounds, yellow safety margins, cyan
     * head/foot proxies, red, magenta and blue plane bands, and white landmark dots. The result is
     * saved as PNG, and any exception produces null.
     */
    private fun saveDiagnosticOverlay(
        view: ScanView,
        bitmap: Bitmap,
        poseLandmarks: List<*>,
        maskWidth: Int,
        maskHeight: Int,
        bodyLeftPx: Int,
        bodyTopPx: Int,
        bodyRightPx: Int,
        bodyBottomPx: Int,
        safetyMarginPx: Int,
        poseHeadTopPx: Double?,
        poseFootBottomPx: Double?,
        chestRowY: Int,
        waistRowY: Int,
        hipRowY: Int,
        chestBandRadiusPx: Int,
        waistBandRadiusPx: Int,
        hipBandRadiusPx: Int,
    ): File? = runCatching {
        val working = if (bitmap.width == maskWidth && bitmap.height == maskHeight) {
            bitmap.ensureArgb8888()
        } else {
            Bitmap.createScaledBitmap(bitmap, maskWidth, maskHeight, true)
        }
        val overlay = working.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(overlay)

        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // Line width and text size scale with the shorter side, with minimums of 2 px and 18
            // px.
            strokeWidth = max(2f, min(maskWidth, maskHeight) * 0.0025f)
        }

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            textSize = max(18f, min(maskWidth, maskHeight) * 0.020f)
        }

        // Band lines sit at row ± radius, clamped into the image. The label baseline is at least
        // the text size, so a band near the top keeps its label visible.
        fun drawBand(y: Int, radius: Int, color: Int, label: String) {
            stroke.color = color
            val bandTop = max(0, y - radius).toFloat()
            val bandBottom = min(maskHeight - 1, y + radius).toFloat()
            canvas.drawLine(0f, bandTop, maskWidth.toFloat(), bandTop, stroke)
            canvas.drawLine(0f, bandBottom, maskWidth.toFloat(), bandBottom, stroke)
            text.color = color
            canvas.drawText(label, 12f, max(text.textSize, y.toFloat()), text)
        }

        // Torso / person bounds
        stroke.color = Color.GREEN
        canvas.drawRect(
            RectF(bodyLeftPx.toFloat(), bodyTopPx.toFloat(), bodyRightPx.toFloat(), bodyBottomPx.toFloat()),
            stroke,
        )

        // Safety margins
        stroke.color = Color.YELLOW
        canvas.drawLine(0f, safetyMarginPx.toFloat(), maskWidth.toFloat(), safetyMarginPx.toFloat(), stroke)
        canvas.drawLine(
            0f,
            (maskHeight - 1 - safetyMarginPx).toFloat(),
            maskWidth.toFloat(),
            (maskHeight - 1 - safetyMarginPx).toFloat(),
            stroke,
        )

        // Pose-derived full-body proxies
        stroke.color = Color.CYAN
        poseHeadTopPx?.takeIf(Double::isFinite)?.let { y ->
            canvas.drawLine(0f, y.toFloat(), maskWidth.toFloat(), y.toFloat(), stroke)
        }
        poseFootBottomPx?.takeIf(Double::isFinite)?.let { y ->
            canvas.drawLine(0f, y.toFloat(), maskWidth.toFloat(), y.toFloat(), stroke)
        }

        // Torso bands
        drawBand(
            y = chestRowY,
            radius = chestBandRadiusPx,
            color = Color.RED,
            label = "CHEST",
        )

        drawBand(
            y = waistRowY,
            radius = waistBandRadiusPx,
            color = Color.MAGENTA,
            label = "WAIST",
        )

        drawBand(
            y = hipRowY,
            radius = hipBandRadiusPx,
            color = Color.BLUE,
            label = "HIP",
        )

        // Pose landmarks as white dots
        stroke.style = Paint.Style.FILL
        stroke.color = Color.WHITE

        val landmarkRadius = max(2f, min(maskWidth, maskHeight) * 0.003f)

        // Landmarks are normalized, so scaling by the mask size places them on the resized image.
        poseLandmarks.forEach { landmark ->
            val x = coordinate(landmark, "x")
            val y = coordinate(landmark, "y")

            if (x.isFinite() && y.isFinite()) {
                canvas.drawCircle(
                    (x * maskWidth).toFloat(),
                    (y * maskHeight).toFloat(),
                    landmarkRadius,
                    stroke,
                )
            }
        }

        val fileName = "${view.name.lowercase(Locale.US)}-geometry-overlay-${System.currentTimeMillis()}.png"
        val file = File(outputDirectory, fileName)

        file.outputStream().use { out ->
            overlay.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

        // Recycles only a rescaled bitmap created here; the overlay copy is always recycled after
        // saving.
        if (working !== bitmap) {
            working.recycle()
        }
        overlay.recycle()

        file
    }.getOrNull()

    /**
     * For each row in the band around normalizedY, takes the mask segment through the anchor
     * column. Rows are skipped or counted by arm crossing, corridor, frame and width limits, and
     * plausible widths are kept. It reports the median width with a confidence built from
     * continuity, stability, arm risk and corridor capping. Sparse or arm-dominated bands give a
     * null width and zero confidence.
     */
    private fun measureTorsoWidth(
        maskData: FloatArray,
        width: Int,
        height: Int,
        poseLandmarks: List<*>,
        view: ScanView,
        plane: TorsoPlane,
        normalizedY: Double,
        normalizedCenterX: Double,
        bodyHeightPx: Int,
        torsoComponentPixels: BooleanArray?,
        safetyMarginPx: Int,
    ): WidthSample {
        if (!normalizedY.isFinite() || !normalizedCenterX.isFinite()) {
            // A non-finite plane or centre yields no width and 100% arm and corridor percentages,
            // so confidence is 0.
            return WidthSample(null, 0.0, 0, null, 100.0, 100.0)
        }

        val lastRow = height - 1
        val yCenter = (height * normalizedY).toInt().coerceIn(0, lastRow)
        val lastColumn = width - 1
        val xCenter = (normalizedCenterX * width).toInt().coerceIn(0, lastColumn)
        val radius = planeRadiusPx(plane, bodyHeightPx)
        val corridor = torsoCorridor(poseLandmarks, view, plane, width, height, xCenter, bodyHeightPx)
        val widths = mutableListOf<Double>()
        var contourRows = 0
        var armRiskRows = 0
        var corridorCappedRows = 0
        var frameRejectedRows = 0
        var widthRejectedRows = 0

        val rowStart = max(0, yCenter - radius)
        val rowEnd = min(lastRow, yCenter + radius)
        val bandRows = (rowEnd - rowStart + 1).coerceAtLeast(1)
        for (row in rowStart..rowEnd) {
            val rowOffset = row * width
            // Side views anchor on the torso component and require segments inside it when it
            // exists. Front and back views take the plain mask segment at the centre column.
            val useSideAnchor = view == ScanView.RIGHT_SIDE || view == ScanView.LEFT_SIDE
            val componentPixels = if (useSideAnchor) torsoComponentPixels else null
            val requireComponent = useSideAnchor && torsoComponentPixels != null
            // A row with no segment through the anchor is skipped and not counted as a contour
            // row.
            var segment = CalibrationTorsoContour.segmentContainingAnchor(
                maskData,
                componentPixels,
                rowOffset,
                width,
                xCenter,
                requireComponent,
            ) ?: continue

            contourRows += 1
            if (armIntersectsPlane(
                    poseLandmarks,
                    width,
                    height,
                    row,
                    segment.first,
                    segment.second,
                    bodyHeightPx,
                    useSideAnchor,
                )
            ) {
                armRiskRows += 1
                // Front and back views drop rows crossed by an arm; side views keep them.
                if (!useSideAnchor) continue
            }

            // A segment reaching past the corridor still supplies a width; capping only lowers
            // confidence through capScore.
            if (segment.first < corridor.first || segment.second > corridor.second) {
                corridorCappedRows += 1
            }
            if (useSideAnchor) {
                // For side views the in-frame helper may replace the segment, and null drops the
                // row as frame-rejected.
                val inFrame = CalibrationTorsoContour.inFrameAnchorContour(segment, corridor, width, safetyMarginPx)
                if (inFrame == null) {
                    frameRejectedRows += 1
                    continue
                }
                segment = inFrame
            }
            val w = (segment.second - segment.first + 1).toDouble()
            // Side segments reaching into the left or right safety margin are counted as
            // frame-rejected and excluded from widths.
            val touchesSafetyLimits = useSideAnchor &&
                (segment.first < safetyMarginPx || segment.second > lastColumn - safetyMarginPx)
            // Widths must lie strictly between 3.5% and 78% of image width for side views, or 66%
            // for front and back. At 1000 px a front width must fall between 35 and 660.
            val maxAcceptedWidthPixels = width * (if (useSideAnchor) 0.78 else 0.66)

            if (touchesSafetyLimits) frameRejectedRows += 1
            if (w >= maxAcceptedWidthPixels) widthRejectedRows += 1
            if (w > 0.035 * width && w < maxAcceptedWidthPixels && !touchesSafetyLimits) {
                widths += w
            }
        }

        val medianWidth = median(widths)
        val variation = robustVariationPercent(widths, medianWidth)
        val rows = bandRows.toDouble()
        // Accepted rows over band rows, e.g. 20 of 29 gives 0.69.
        val continuity = (widths.size / rows).coerceIn(0.0, 1.0)
        val stability = when {
            variation == null -> 0.0
            variation <= 2.5 -> 1.0
            variation <= 5.0 -> 0.90
            variation <= 9.0 -> 0.72
            variation <= 14.0 -> 0.52
            else -> 0.30
        }
        val armRiskPercent = armRiskRows / rows * 100.0
        val corridorCapPercent = corridorCappedRows / rows * 100.0
        val riskScore = when {
            armRiskPercent <= 10.0 -> 1.0
            armRiskPercent <= 30.0 -> 0.86
            armRiskPercent <= 60.0 -> 0.62
            armRiskPercent <= 85.0 -> 0.38
            else -> 0.18
        }
        val capScore = when {
            corridorCapPercent <= 10.0 -> 1.0
            corridorCapPercent <= 30.0 -> 0.90
            corridorCapPercent <= 60.0 -> 0.76
            corridorCapPercent <= 85.0 -> 0.60
            else -> 0.48
        }
        // Weights 0.34, 0.30, 0.24 and 0.12 sum to 1. Example: continuity 0.69, variation 4%
        // (0.90), no arm risk and no capping give 0.235 + 0.27 + 0.24 + 0.12 ≈ 0.865.
        val confidence = if (medianWidth == null) 0.0 else {
            (0.34 * continuity + stability * 0.30 + riskScore * 0.24 + capScore * 0.12).coerceIn(0.0, 1.0)
        }
        // Rejected when fewer than 28% of rows give widths, or when arm risk is at least 80% with
        // continuity below 45%. Counts and percentages are still returned for diagnostics.
        val rejected = medianWidth == null || continuity < 0.28 || (armRiskPercent >= 80.0 && continuity < 0.45)

        return WidthSample(
            if (rejected) null else medianWidth,
            if (rejected) 0.0 else confidence,
            widths.size,
            variation,
            armRiskPercent,
            corridorCapPercent,
            contourRows,
            frameRejectedRows,
            widthRejectedRows,
            corridor.first,
            corridor.second,
        )
    }
}

/**
 * Returns the same bitmap when it is already ARGB_8888, otherwise an immutable ARGB_8888 copy.
 * Callers compare the result with the source by identity before recycling.
 */
internal fun ensureArgb8888(source: Bitmap): Bitmap =
    if (source.config == Bitmap.Config.ARGB_8888 && source.config != Bitmap.Config.HARDWARE) {
        source
    } else {
        source.copy(Bitmap.Config.ARGB_8888, false)
    }

/**
 * JvmName keeps this extension's JVM name distinct from the plain function, which has the same JVM
 * parameter list.
 */
@JvmName("ensureArgb8888Extension") internal fun Bitmap.ensureArgb8888(): Bitmap = ensureArgb8888(this)

/**
 * Landmark fields are read through MediaPipeLandmarkAdapter by accessor name ("x", "y", "z"),
 * taking Any so normalized and world landmarks both fit. Callers here treat a non-finite result as
 * absent.
 */
internal fun coordinate(point: Any?, methodName: String): Double =
    MediaPipeLandmarkAdapter.coordinate(point, methodName)

internal fun confidenceOf(point: Any): Double =
    MediaPipeLandmarkAdapter.confidence(point)

/**
 * Mean of the finite entries only. Returns null for an empty or all-NaN list, never NaN.
 */
internal fun averageFinite(values: List<Double>): Double? =
    values.filter { it.isFinite() }.takeIf(List<Double>::isNotEmpty)?.average()

/** Middle value of the finite entries, or null when there are none. */
internal fun median(values: List<Double>): Double? {
    val sorted = values.filter { it.isFinite() }.sorted()
    if (sorted.isEmpty()) return null
    val middle = sorted.size / 2
    return if (sorted.size % 2 == 0) (sorted[middle - 1] + sorted[middle]) / 2.0 else sorted[middle]
}

/** Maps a percentage disagreement between two measurements to a score; unknown gets a neutral value. */
internal fun agreementScore(percent: Double?): Double =
    when {
        // An unknown pair scores 0.65, below the 14% band and above the 22% band. Example: 6%
        // disagreement scores 0.88.
        percent == null -> 0.65
        percent <= 4.0 -> 1.0
        percent <= 8.0 -> 0.88
        percent <= 14.0 -> 0.68
        percent <= 22.0 -> 0.45
        else -> 0.20
    }

/**
 * Combines a measurement's weakest width and depth sources, scan quality and pair agreement,
 * capped at the best single source plus 0.08 and at 0.90. Example: widths 0.8 and 0.9, depth 0.7,
 * quality 0.75, width agreement 3% (1.0), no depth pair (0.65) give 0.24 + 0.21 + 0.15 + 0.165 =
 * 0.765. The cap is min(0.98, 0.90), so 0.765.
 */
internal fun measurementConfidence(
    widthConfidences: List<Double>,
    depthConfidences: List<Double>,
    scanQuality: Double,
    widthAgreementPercent: Double?,
    depthAgreementPercent: Double?,
): Double {
    // An empty list counts as 0, so a measurement with no side depth loses its full 30% depth
    // share.
    val worstWidth = widthConfidences.filter { it.isFinite() }.minOrNull() ?: 0.0
    val worstDepth = depthConfidences.filter { it.isFinite() }.minOrNull() ?: 0.0
    val agreement = (agreementScore(widthAgreementPercent) + agreementScore(depthAgreementPercent)) / 2.0
    // Weakest width and depth confidences weigh 30% each; scan quality and agreement weigh 20% each.
    val combined = worstWidth * 0.30 + worstDepth * 0.30 + scanQuality * 0.20 + agreement * 0.20
    val best = (widthConfidences + depthConfidences).filter { it.isFinite() }.maxOrNull() ?: 0.0
    // The cap stops averaging from lifting the score far above the strongest contributing source.
    return minOf(combined.coerceIn(0.0, 1.0), (best + 0.08).coerceIn(0.0, 0.90))
}

/** JSON value for a finite number, or [JSONObject.NULL] otherwise. */
fun finiteOrNull(value: Double?): Any = if (value != null && value.isFinite()) value else JSONObject.NULL

@JvmName("finiteOrNullExtension") internal fun Double?.finiteOrNull(): Any = finiteOrNull(this)

/**
 * Takes a 0–1 fraction and clamps it: 0.873 prints "87.3%" and 1.4 prints "100.0%".
 */
internal fun formatPercent(value: Double): String = "%.1f%%".format(Locale.US, value.coerceIn(0.0, 1.0) * 100.0)

internal fun formatNullable(value: Double?): String =
    value?.takeIf(Double::isFinite)?.let { "%.2f".format(Locale.US, it) } ?: "withheld"

/**
 * Coordinates may be NaN when a landmark could not be read.
 */
internal data class Point3(val x: Double, val y: Double, val z: Double)

internal fun point(raw: Any): Point3 =
    Point3(coordinate(raw, "x"), coordinate(raw, "y"), coordinate(raw, "z"))

/**
 * Returns NaN when any coordinate is non-finite, so unreadable landmarks propagate into the scale
 * checks instead of producing a distance.
 */
internal fun distance(a: Point3, b: Point3): Double =
    if (listOf(a.x, a.y, a.z, b.x, b.y, b.z).all(Double::isFinite)) {
        sqrt((a.x - b.x).pow(2) + (a.y - b.y).pow(2) + (a.z - b.z).pow(2))
    } else {
        Double.NaN
    }

/**
 * NaN components propagate to the midpoint.
 */
internal fun midpoint(a: Point3, b: Point3): Point3 =
    Point3((a.x + b.x) / 2.0, (a.y + b.y) / 2.0, (a.z + b.z) / 2.0)

internal fun scaledDistance(a: Any, b: Any, scale: Double): Double? =
    distance(point(a), point(b)).timesOrNull(scale)

/**
 * Mean of one coordinate over the given indices, ignoring out-of-range indices and non-finite
 * values. Returns NaN when none remain; shoulder y values of 0.24 and 0.26 give 0.25.
 */
internal fun averageCoordinate(points: List<*>, indices: IntArray, methodName: String): Double =
    indices.filter { it in points.indices }
        .map { coordinate(points[it], methodName) }
        .filter(Double::isFinite)
        .takeIf(List<Double>::isNotEmpty)
        ?.average() ?: Double.NaN

/**
 * Null for non-finite or negative products, so a NaN scale turns every scaled length into null.
 */
internal fun Double.timesOrNull(other: Double): Double? = (this * other).takeIf { it.isFinite() && it >= 0.0 }

@JvmName("timesOrNullOf") internal fun timesOrNull(value: Double, other: Double): Double? = value.timesOrNull(other)

/** Ramanujan's approximation of an ellipse perimeter from its full width and depth. */
internal fun ellipseCircumference(fullWidthInches: Double?, fullDepthInches: Double?): Double? {
    val x = fullWidthInches ?: return null
    val y = fullDepthInches ?: return null
    if (!x.isFinite() || !y.isFinite() || x <= 0.0 || y <= 0.0) return null
    val a = x / 2.0
    val b = y / 2.0
    // For 12 wide and 8 deep: a = 6, b = 4, giving π(30 − √396) ≈ 31.7 in.
    return Math.PI * (3.0 * (a + b) - sqrt((3.0 * a + b) * (a + 3.0 * b)))
}

/**
 * Mean relative right-versus-left disagreement at chest, waist and hip, using only planes both
 * sides measured. For example, 10 vs 11 in gives 1 / 10.5 ≈ 9.5%. Returns null when either side or
 * every plane pair is absent.
 */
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
            abs(a - b) / ((a + b) / 2.0) * 100.0
        }
    }
    return averageFinite(values)
}

/**
 * The same relative percentage for one pair. Returns null when either value is absent or
 * non-positive.
 */
internal fun pairAgreementPercent(first: Double?, second: Double?): Double? {
    if (first == null || second == null || first <= 0.0 || second <= 0.0) {
        return null
    }
    return abs(first - second) / ((first + second) / 2.0) * 100.0
}

/**
 * Three decimals in the US locale, so reports use a dot separator whatever the device locale.
 */
internal fun format(value: Double): String = "%.3f".format(Locale.US, value)
