/*
 * Carries one measurement's status, reason, values, threshold and responsible views, and writes
 * them into a single JSON object for diagnostic output.
 */
package com.melrotor.android.scan.calibration

import org.json.JSONArray
import org.json.JSONObject

data class CalibrationMeasurementDiagnostic(
    val measurement: String,
    val status: CalibrationMeasurementStatus,
    val reasonCode: String,
    val reason: String,
    val releasedValueInches: Double?,
    val rawDepthInches: Double?,
    val confidence: Double?,
    val threshold: String,
    val responsibleViews: List<String>,
    val captureQualityConfidence: Double? = null,
    val scaleConfidence: Double? = null,
    val measurementReliability: Double? = null,
    val scaleMethod: String? = null,
) {
    /**
     * Numeric fields pass through finiteOrNull before put. scaleMethod uses JSONObject.NULL
     * because org.json drops the key when put gets a plain null, so this key stays present with an
     * explicit null. status is written by enum name, such as WITHHELD, and responsibleViews
     * becomes a JSON array in list order.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("measurement", measurement)
        .put("status", status.name)
        .put("reasonCode", reasonCode)
        .put("reason", reason)
        .put("releasedValueInches", releasedValueInches.finiteOrNull())
        .put("rawDepthInches", rawDepthInches.finiteOrNull())
        .put("confidence", confidence.finiteOrNull())
        .put("captureQualityConfidence", captureQualityConfidence.finiteOrNull())
        .put("scaleConfidence", scaleConfidence.finiteOrNull())
        .put("measurementReliability", measurementReliability.finiteOrNull())
        .put("scaleMethod", scaleMethod ?: JSONObject.NULL)
        .put("threshold", threshold)
        .put("responsibleViews", JSONArray(responsibleViews))
}
