/*
 * Holds the outcome of analysing one scan view: whether it succeeded, timing, image size, landmark
 * and mask counts, confidence and quality scores, pixel spans, inch measurements and optional mask
 * geometry. toJson flattens all of it into one org.json object, nesting the mask's own JSON.
 */
package com.melrotor.android.scan.calibration

import org.json.JSONObject

/**
 * Every pixel, meter and inch measurement is nullable. The last three parameters default to null,
 * so callers may leave them out.
 */
data class ViewAnalysis(
    val view: ScanView,
    val success: Boolean,
    val message: String,
    val inferenceMs: Long,
    val imageWidthPx: Int,
    val imageHeightPx: Int,
    val normalizedLandmarkCount: Int,
    val worldLandmarkCount: Int,
    val segmentationMaskCount: Int,
    val averageConfidence: Double,
    val torsoConfidence: Double,
    val normalizedBodySpan: Double,
    val shoulderSpanPixels: Double?,
    val hipSpanPixels: Double?,
    val shoulderHorizontalSpanPixels: Double?,
    val hipHorizontalSpanPixels: Double?,
    val torsoSpanPixels: Double?,
    val modelHeightProxyMeters: Double?,
    val worldScaleFactor: Double?,
    val shoulderJointWidthInches: Double?,
    val hipJointWidthInches: Double?,
    val torsoLengthInches: Double?,
    val upperArmLengthInches: Double?,
    val thighLengthInches: Double?,
    val qualityScore: Double,
    val mask: MaskGeometry?,
    val sideDirectionReady: Boolean? = null,
    val visibleTorsoLandmarkSide: CalibrationAnatomicalSide? = null,
    val opposingTorsoConfidence: Double? = null
) {
    /**
     * Enums are written by name. For nullable fields without finiteOrNull, a null is replaced with
     * JSONObject.NULL, because org.json's put drops the key when the value is null; this keeps the
     * key present as JSON null. The non-nullable doubles go straight to put, which throws
     * JSONException for NaN or infinite values, so they must stay finite. Each put returns the
     * same object, so the chain yields one populated JSONObject.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("view", view.name)
        .put("success", success)
        .put("message", message)
        .put("inferenceMs", inferenceMs)
        .put("imageWidthPx", imageWidthPx)
        .put("imageHeightPx", imageHeightPx)
        .put("normalizedLandmarkCount", normalizedLandmarkCount)
        .put("worldLandmarkCount", worldLandmarkCount)
        .put("segmentationMaskCount", segmentationMaskCount)
        .put("averageConfidence", averageConfidence)
        .put("torsoConfidence", torsoConfidence)
        .put("normalizedBodySpan", normalizedBodySpan)
        .put("shoulderSpanPixels", shoulderSpanPixels.finiteOrNull())
        .put("hipSpanPixels", hipSpanPixels.finiteOrNull())
        .put("shoulderHorizontalSpanPixels", shoulderHorizontalSpanPixels.finiteOrNull())
        .put("hipHorizontalSpanPixels", hipHorizontalSpanPixels.finiteOrNull())
        .put("torsoSpanPixels", torsoSpanPixels.finiteOrNull())
        .put("modelHeightProxyMeters", modelHeightProxyMeters.finiteOrNull())
        .put("worldScaleFactor", worldScaleFactor.finiteOrNull())
        .put("shoulderJointWidthInches", shoulderJointWidthInches.finiteOrNull())
        .put("hipJointWidthInches", hipJointWidthInches.finiteOrNull())
        .put("torsoLengthInches", torsoLengthInches.finiteOrNull())
        .put("upperArmLengthInches", upperArmLengthInches.finiteOrNull())
        .put("thighLengthInches", thighLengthInches.finiteOrNull())
        .put("qualityScore", qualityScore)
        .put("sideDirectionReady", sideDirectionReady ?: JSONObject.NULL)
        .put("visibleTorsoLandmarkSide", visibleTorsoLandmarkSide?.name ?: JSONObject.NULL)
        .put("opposingTorsoConfidence", opposingTorsoConfidence.finiteOrNull())
        .put("mask", mask?.toJson() ?: JSONObject.NULL)
}
