/*
 * Holds one snapshot of body-mask framing and measurement results and writes it out as a flat JSON
 * object. The properties carry the mask box and margins in pixels, optional pose framing values
 * and scales, and for each of the chest, waist and hip rows a band, a width, a confidence and
 * several row diagnostics. toJson copies every property into a fresh JSONObject, mostly under its
 * own property name. There is no other logic here, so every value, including whether framing
 * passed, comes from whoever builds the instance.
 */
package com.melrotor.android.scan.calibration

import org.json.JSONException
import org.json.JSONObject

/**
 * As a data class, two instances are equal only when every property matches, and copy() can change
 * one value while keeping the rest. The trailing properties have defaults so callers can leave
 * them unset: the contour and rejected-row counters start at 0 and the six corridor edges start at
 * -1. toJson writes these defaults as they are, so JSON readers see a literal -1 edge rather than
 * a missing key.
 */
data class MaskGeometry(
    val widthPx: Int,
    val heightPx: Int,
    val bodyLeftPx: Int,
    val bodyTopPx: Int,
    val bodyRightPx: Int,
    val bodyBottomPx: Int,
    val bodyHeightPx: Int,
    val safetyMarginPx: Int,
    val topMarginPx: Int,
    val bottomMarginPx: Int,
    val poseHeadTopPx: Double?,
    val poseFootBottomPx: Double?,
    val poseTopMarginPx: Double?,
    val poseBottomMarginPx: Double?,
    val maskFramingPass: Boolean,
    val poseFramingPass: Boolean,
    val inchesPerPixel: Double,
    val poseScaleInchesPerPixel: Double?,
    val measurementScaleInchesPerPixel: Double,
    val chestRowY: Int,
    val waistRowY: Int,
    val hipRowY: Int,
    val chestBandRadiusPx: Int,
    val waistBandRadiusPx: Int,
    val hipBandRadiusPx: Int,
    val chestWidthPixels: Double?,
    val waistWidthPixels: Double?,
    val hipWidthPixels: Double?,
    val chestWidthInches: Double?,
    val waistWidthInches: Double?,
    val hipWidthInches: Double?,
    val chestWidthConfidence: Double,
    val waistWidthConfidence: Double,
    val hipWidthConfidence: Double,
    val chestRowVariationPercent: Double?,
    val waistRowVariationPercent: Double?,
    val hipRowVariationPercent: Double?,
    val chestLimbRiskPercent: Double,
    val waistLimbRiskPercent: Double,
    val hipLimbRiskPercent: Double,
    val chestCorridorClipPercent: Double,
    val waistCorridorClipPercent: Double,
    val hipCorridorClipPercent: Double,
    val previewPath: String?,
    val diagnosticOverlayPath: String?,
    val torsoComponentSelected: Boolean = false,
    val chestContourRows: Int = 0,
    val waistContourRows: Int = 0,
    val hipContourRows: Int = 0,
    val chestFrameRejectedRows: Int = 0,
    val waistFrameRejectedRows: Int = 0,
    val hipFrameRejectedRows: Int = 0,
    val chestWidthRejectedRows: Int = 0,
    val waistWidthRejectedRows: Int = 0,
    val hipWidthRejectedRows: Int = 0,
    val chestCorridorLeftPx: Int = -1,
    val chestCorridorRightPx: Int = -1,
    val waistCorridorLeftPx: Int = -1,
    val waistCorridorRightPx: Int = -1,
    val hipCorridorLeftPx: Int = -1,
    val hipCorridorRightPx: Int = -1,
) {
    // org.json's put(String, double) throws JSONException for NaN or infinite values, hence the
    // declared exception. The non-nullable Doubles, such as inchesPerPixel, the confidences and
    // the limb-risk and clip percents, go in unchecked, while the nullable Doubles pass through
    // finiteOrNull first. The three CorridorClipPercent properties are stored under
    // CorridorOverflowPercent keys, so JSON readers must look for those names. The path strings
    // fall back to JSONObject.NULL because putting a plain null removes the key, whereas NULL
    // keeps the key present with a JSON null value.
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("widthPx", widthPx)
        .put("heightPx", heightPx)
        .put("bodyLeftPx", bodyLeftPx)
        .put("bodyTopPx", bodyTopPx)
        .put("bodyRightPx", bodyRightPx)
        .put("bodyBottomPx", bodyBottomPx)
        .put("bodyHeightPx", bodyHeightPx)
        .put("safetyMarginPx", safetyMarginPx)
        .put("topMarginPx", topMarginPx)
        .put("bottomMarginPx", bottomMarginPx)
        .put("poseHeadTopPx", poseHeadTopPx.finiteOrNull())
        .put("poseFootBottomPx", poseFootBottomPx.finiteOrNull())
        .put("poseTopMarginPx", poseTopMarginPx.finiteOrNull())
        .put("poseBottomMarginPx", poseBottomMarginPx.finiteOrNull())
        .put("maskFramingPass", maskFramingPass)
        .put("poseFramingPass", poseFramingPass)
        .put("inchesPerPixel", inchesPerPixel)
        .put("poseScaleInchesPerPixel", poseScaleInchesPerPixel.finiteOrNull())
        .put("measurementScaleInchesPerPixel", measurementScaleInchesPerPixel)
        .put("chestRowY", chestRowY)
        .put("waistRowY", waistRowY)
        .put("hipRowY", hipRowY)
        .put("chestBandRadiusPx", chestBandRadiusPx)
        .put("waistBandRadiusPx", waistBandRadiusPx)
        .put("hipBandRadiusPx", hipBandRadiusPx)
        .put("chestWidthPixels", chestWidthPixels.finiteOrNull())
        .put("waistWidthPixels", waistWidthPixels.finiteOrNull())
        .put("hipWidthPixels", hipWidthPixels.finiteOrNull())
        .put("chestWidthInches", chestWidthInches.finiteOrNull())
        .put("waistWidthInches", waistWidthInches.finiteOrNull())
        .put("hipWidthInches", hipWidthInches.finiteOrNull())
        .put("chestWidthConfidence", chestWidthConfidence)
        .put("waistWidthConfidence", waistWidthConfidence)
        .put("hipWidthConfidence", hipWidthConfidence)
        .put("chestRowVariationPercent", chestRowVariationPercent.finiteOrNull())
        .put("waistRowVariationPercent", waistRowVariationPercent.finiteOrNull())
        .put("hipRowVariationPercent", hipRowVariationPercent.finiteOrNull())
        .put("chestLimbRiskPercent", chestLimbRiskPercent)
        .put("waistLimbRiskPercent", waistLimbRiskPercent)
        .put("hipLimbRiskPercent", hipLimbRiskPercent)
        .put("chestCorridorOverflowPercent", chestCorridorClipPercent)
        .put("waistCorridorOverflowPercent", waistCorridorClipPercent)
        .put("hipCorridorOverflowPercent", hipCorridorClipPercent)
        .put("torsoComponentSelected", torsoComponentSelected)
        .put("chestContourRows", chestContourRows)
        .put("waistContourRows", waistContourRows)
        .put("hipContourRows", hipContourRows)
        .put("chestFrameRejectedRows", chestFrameRejectedRows)
        .put("waistFrameRejectedRows", waistFrameRejectedRows)
        .put("hipFrameRejectedRows", hipFrameRejectedRows)
        .put("chestWidthRejectedRows", chestWidthRejectedRows)
        .put("waistWidthRejectedRows", waistWidthRejectedRows)
        .put("hipWidthRejectedRows", hipWidthRejectedRows)
        .put("chestCorridorLeftPx", chestCorridorLeftPx)
        .put("chestCorridorRightPx", chestCorridorRightPx)
        .put("waistCorridorLeftPx", waistCorridorLeftPx)
        .put("waistCorridorRightPx", waistCorridorRightPx)
        .put("hipCorridorLeftPx", hipCorridorLeftPx)
        .put("hipCorridorRightPx", hipCorridorRightPx)
        .put("previewPath", previewPath ?: JSONObject.NULL)
        .put("diagnosticOverlayPath", diagnosticOverlayPath ?: JSONObject.NULL)
}
