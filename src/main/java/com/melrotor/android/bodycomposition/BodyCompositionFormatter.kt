/*
 * Turns a body-composition result and trend into display strings. Each nullable value falls back
 * to fixed placeholder text. Numbers use US locale formatting, so the output does not vary with
 * the device locale.
 */
package com.melrotor.android.bodycomposition

import java.util.Locale

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

object BodyCompositionFormatter {
    fun bmi(result: BodyCompositionResult): String =
        result.bmi?.let(::one) ?: "Not available"

    fun waistToHeight(result: BodyCompositionResult): String =
        result.waistToHeightRatio?.let(::two) ?: "Not available"

    /**
     * Clinical waist is checked first, so when both landmarks are present the plain label wins.
     * Only a navel-only measurement gets the (AT NAVEL) suffix.
     */
    fun waistToHeightLabel(result: BodyCompositionResult): String =
        if (result.provenance.landmarksProvided.contains(CompositionLandmark.CLINICAL_WAIST)) {
            "WAIST-TO-HEIGHT RATIO"
        } else if (result.provenance.landmarksProvided.contains(CompositionLandmark.ABDOMEN_AT_NAVEL)) {
            "WAIST-TO-HEIGHT RATIO (AT NAVEL)"
        } else {
            "WAIST-TO-HEIGHT RATIO"
        }

    /**
     * The low bound is floored and the high bound is ceiled, so the whole-number range never
     * narrows the estimate; for example, 18.4 and 22.1 give 18–23%.
     */
    fun bodyFat(result: BodyCompositionResult): String =
        result.estimatedBodyFat?.let {
            "${floor(it.lowPercent).toInt()}–${ceil(it.highPercent).toInt()}%"
        } ?: "Not enough data"

    fun confidence(value: CompositionConfidence): String =
        when (value) {
            CompositionConfidence.HIGH -> "High"
            CompositionConfidence.MEDIUM -> "Medium"
            CompositionConfidence.LOW -> "Low"
        }

    fun inputSummary(result: BodyCompositionResult): String {
        val inputs = buildList {
            add("height")
            add("weight")
            // At most one waist entry is added, and clinical waist takes priority. A navel
            // measurement is labelled calibrated only if some source kind starts with the
            // calibration-engine prefix.
            when {
                result.provenance.landmarksProvided.contains(CompositionLandmark.CLINICAL_WAIST) ->
                    add("waist")
                result.provenance.landmarksProvided.contains(CompositionLandmark.ABDOMEN_AT_NAVEL) &&
                    result.provenance.sourceKinds.any { it.startsWith("PERSONAL_CALIBRATION_ENGINE_") } ->
                    add("calibrated waist at navel")
                result.provenance.landmarksProvided.contains(CompositionLandmark.ABDOMEN_AT_NAVEL) ->
                    add("waist at navel")
            }
        }
        return "Composition inputs: ${inputs.joinToString(", ")}"
    }

    fun trend(trend: CompositionTrendResult): String =
        when (trend.status) {
            // Both direction branches require deltaPercentPoints to be non-null. The arrow carries
            // the sign, so a delta of -1.26 over 14 days shows ↓ 1.3 points / 14 days.
            CompositionTrendStatus.DECREASE ->
                "↓ ${one(abs(trend.deltaPercentPoints!!))} points / ${trend.days} days"
            CompositionTrendStatus.INCREASE ->
                "↑ ${one(abs(trend.deltaPercentPoints!!))} points / ${trend.days} days"
            CompositionTrendStatus.NO_CLEAR_CHANGE -> "No clear change"
            CompositionTrendStatus.INSUFFICIENT_HISTORY -> "Not enough history"
            CompositionTrendStatus.INCOMPATIBLE_HISTORY -> "No comparable history"
        }

    private fun one(value: Double): String = String.format(Locale.US, "%.1f", value)
    private fun two(value: Double): String = String.format(Locale.US, "%.2f", value)
}
