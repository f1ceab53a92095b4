/*
 * Holds the finished result of a hybrid body-measurement scan and renders it in three forms. The
 * result includes the height anchor, the status, per-region confidences, nullable size estimates,
 * notes and per-view analyses. compactText gives a short summary, toText a full diagnostic report
 * that walks into each view's mask geometry, and toJson a structured export that nests each view's
 * own JSON. All three only read the immutable properties, so they can be called in any order and
 * as often as needed.
 */
package com.melrotor.android.scan.calibration

import org.json.JSONArray
import org.json.JSONObject

/**
 * The size estimates and side agreement are nullable, and every renderer routes them through
 * formatNullable or finiteOrNull, so any of them may be null. The height and confidence values are
 * non-null and are printed directly or as percentages. The text renderers print fixed acceptance
 * wording rather than reading acceptedForProfileUpdate; only toJson carries that flag's value.
 */
data class HybridMeasurementSummary(
    val userHeightInches: Double,
    val status: String,
    val scanAnalysisQuality: Double,
    val measurementConfidence: Double,
    val chestConfidence: Double,
    val waistConfidence: Double,
    val hipConfidence: Double,
    val chestCircumferenceInches: Double?,
    val waistAtNavelCircumferenceInches: Double?,
    val hipCircumferenceInches: Double?,
    val shoulderCircumferenceInches: Double?,
    val shoulderJointWidthInches: Double?,
    val torsoLengthInches: Double?,
    val rightLeftSideAgreementPercent: Double?,
    val acceptedForProfileUpdate: Boolean,
    val notes: List<String>,
    val views: List<ViewAnalysis>
) {
    /**
     * Leaves out side agreement, notes and views, keeping only the headline quality figures and
     * the three torso circumferences with their confidences. Lines are joined with the platform
     * line separator.
     */
    fun compactText(): String = buildList {
        add("Pipeline complete")
        add("Accuracy status: not yet tape-validated")
        add("Scan analysis quality: ${formatPercent(scanAnalysisQuality)}")
        add("Measurement consistency: ${formatPercent(measurementConfidence)}")
        // An empty entry becomes a blank line after joining, separating the header from the
        // measurements.
        add("")
        add("Chest: ${formatNullable(chestCircumferenceInches)} in  (${formatPercent(chestConfidence)})")
        add("Waist at navel: ${formatNullable(waistAtNavelCircumferenceInches)} in  (${formatPercent(waistConfidence)})")
        add("Hips/seat: ${formatNullable(hipCircumferenceInches)} in  (${formatPercent(hipConfidence)})")
        add("Shoulder circumference: ${formatNullable(shoulderCircumferenceInches)} in")
        add("Shoulder joint-center width: ${formatNullable(shoulderJointWidthInches)} in")
        add("Torso length: ${formatNullable(torsoLengthInches)} in")
        add("")
        add("No profile measurements were changed.")
    }.joinToString(System.lineSeparator())

    /**
     * Non-finite doubles make org.json's put throw, so the non-null height and confidences must be
     * finite here. Nullable values go through finiteOrNull first, and putting null into a
     * JSONObject removes the key, so a missing estimate appears as an absent key rather than a
     * JSON null.
     */
    fun toJson(): JSONObject {
        val notesJson = JSONArray()
        // Notes are appended in list order; an empty list gives an empty array, not a missing key.
        notes.forEach(notesJson::put)

        val viewsJson = JSONArray()
        // Each view delegates to its own toJson, and the array keeps the list order.
        views.forEach { viewsJson.put(it.toJson()) }

        return JSONObject()
            .put("engine", "MelroTor Hybrid Measurement POC")
            .put("engineVersion", 8)
            .put("userHeightInches", userHeightInches)
            .put("status", status)
            .put("scanAnalysisQuality", scanAnalysisQuality)
            .put("measurementConfidence", measurementConfidence)
            .put("chestConfidence", chestConfidence)
            .put("waistConfidence", waistConfidence)
            .put("hipConfidence", hipConfidence)
            .put("chestCircumferenceInches", chestCircumferenceInches.finiteOrNull())
            .put("waistAtNavelCircumferenceInches", waistAtNavelCircumferenceInches.finiteOrNull())
            .put("hipCircumferenceInches", hipCircumferenceInches.finiteOrNull())
            .put("shoulderCircumferenceInches", shoulderCircumferenceInches.finiteOrNull())
            .put("shoulderJointWidthInches", shoulderJointWidthInches.finiteOrNull())
            .put("torsoLengthInches", torsoLengthInches.finiteOrNull())
            .put("rightLeftSideAgreementPercent", rightLeftSideAgreementPercent.finiteOrNull())
            .put("acceptedForProfileUpdate", acceptedForProfileUpdate)
            .put("notes", notesJson)
            .put("views", viewsJson)
    }

    /**
     * Builds the full report in sections: header, provisional estimates, notes, per-view details
     * and a closing warning. The warning is always added, even when there are no notes or views.
     */
    fun toText(): String = buildList {
        add("MELROTOR HYBRID MEASUREMENT POC")
        add("Engine version: 8")
        add("Height anchor: ${format(userHeightInches)} in")
        add("Status: $status")
        add("Scan analysis quality: ${formatPercent(scanAnalysisQuality)}")
        add("Measurement extraction confidence: ${formatPercent(measurementConfidence)}")
        add("Accuracy validation: NOT YET TAPE-VALIDATED")
        add("Accepted for profile update: NO (POC is diagnostic-only)")
        add("")
        add("PROVISIONAL ESTIMATES")
        add("Chest: ${formatNullable(chestCircumferenceInches)} in | extraction confidence=${formatPercent(chestConfidence)}")
        add("Waist at navel: ${formatNullable(waistAtNavelCircumferenceInches)} in | extraction confidence=${formatPercent(waistConfidence)}")
        add("Hips/seat: ${formatNullable(hipCircumferenceInches)} in | extraction confidence=${formatPercent(hipConfidence)}")
        add("Shoulder circumference: ${formatNullable(shoulderCircumferenceInches)} in")
        add("Shoulder joint-center width: ${formatNullable(shoulderJointWidthInches)} in")
        add("Torso length: ${formatNullable(torsoLengthInches)} in")
        add("Right/left side agreement: ${formatNullable(rightLeftSideAgreementPercent)} %")
        add("")
        add("NOTES")
        // Each note gets a "- " prefix. With no notes, the NOTES heading is followed directly by
        // the blank line.
        notes.forEach { add("- $it") }
        add("")
        add("VIEW DETAILS")
        // Every view produces one summary line. The indented geometry lines follow only when that
        // view has a mask.
        views.forEach { analysis ->
            add("${analysis.view}: success=${analysis.success}, scanQuality=${formatPercent(analysis.qualityScore)}, pose=${formatPercent(analysis.averageConfidence)}, masks=${analysis.segmentationMaskCount}, message=${analysis.message}")
            // For a view without a mask, only its summary line is printed.
            analysis.mask?.let { mask ->
                add("  bodyBounds=left:${mask.bodyLeftPx},top:${mask.bodyTopPx},right:${mask.bodyRightPx},bottom:${mask.bodyBottomPx}, bodyHeightPx=${mask.bodyHeightPx}")
                add("  framingMargins=top:${mask.topMarginPx}px,bottom:${mask.bottomMarginPx}px,safety:${mask.safetyMarginPx}px, maskPass=${mask.maskFramingPass}, poseTop=${formatNullable(mask.poseTopMarginPx)}px, poseBottom=${formatNullable(mask.poseBottomMarginPx)}px, posePass=${mask.poseFramingPass}")
                add("  scale=mask:${format(mask.inchesPerPixel)} in/px, pose:${formatNullable(mask.poseScaleInchesPerPixel)} in/px, measurement:${format(mask.measurementScaleInchesPerPixel)} in/px")
                // The chest, waist and hip lines share one layout: band centre row and radius,
                // then pixel and inch widths, confidence, row variation, and the share of rows
                // rejected for arm overlap or corridor overflow.
                add("  chestRows=center:${mask.chestRowY},radius:${mask.chestBandRadiusPx}, widthPx=${formatNullable(mask.chestWidthPixels)}, widthIn=${formatNullable(mask.chestWidthInches)}, confidence=${formatPercent(mask.chestWidthConfidence)}, variation=${formatNullable(mask.chestRowVariationPercent)}%, armRejectedRows=${format(mask.chestLimbRiskPercent)}%, corridorOverflowRows=${format(mask.chestCorridorClipPercent)}%")
                add("  waistRows=center:${mask.waistRowY},radius:${mask.waistBandRadiusPx}, widthPx=${formatNullable(mask.waistWidthPixels)}, widthIn=${formatNullable(mask.waistWidthInches)}, confidence=${formatPercent(mask.waistWidthConfidence)}, variation=${formatNullable(mask.waistRowVariationPercent)}%, armRejectedRows=${format(mask.waistLimbRiskPercent)}%, corridorOverflowRows=${format(mask.waistCorridorClipPercent)}%")
                add("  hipRows=center:${mask.hipRowY},radius:${mask.hipBandRadiusPx}, widthPx=${formatNullable(mask.hipWidthPixels)}, widthIn=${formatNullable(mask.hipWidthInches)}, confidence=${formatPercent(mask.hipWidthConfidence)}, variation=${formatNullable(mask.hipRowVariationPercent)}%, armRejectedRows=${format(mask.hipLimbRiskPercent)}%, corridorOverflowRows=${format(mask.hipCorridorClipPercent)}%")
                // A missing preview or overlay path prints "not created" instead of "null".
                add("  blackBackgroundPreview=${mask.previewPath ?: "not created"}")
                add("  geometryOverlay=${mask.diagnosticOverlayPath ?: "not created"}")
            }
        }
        add("")
        add("WARNING")
        // States that confidence is not an accuracy percentage; this holds for every report,
        // whatever the status.
        add("Extraction confidence reflects scan agreement plus torso-extraction ambiguity. It is not a proven accuracy percentage.")
        add("These estimates must not replace tape measurements and are not medical measurements.")
    }.joinToString(System.lineSeparator())
}
