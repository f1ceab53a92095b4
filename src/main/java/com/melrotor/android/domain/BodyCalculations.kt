/*
 * Pure body-metric helpers: BMI rounded to one decimal, an imperial variant converting through
 * UnitConversions, a weighted scan-confidence score with user-facing reasons, and weight change
 * rounded to a tenth.
 */
package com.melrotor.android.domain

import kotlin.math.pow
import kotlin.math.round

object BodyCalculations {
    /**
     * Example: 70 kg at 175 cm gives 70 / 1.75² = 22.857, so 228.57 rounds to 229, giving 22.9;
     * non-positive input gives null.
     */
    fun bmi(weightKg: Double, heightCm: Double): Double? = if (weightKg <= 0 || heightCm <= 0) null else round(weightKg / (heightCm / 100.0).pow(2.0) * 10.0) / 10.0
    fun bmiImperial(weightPounds: Double, heightFeet: Int, heightInches: Double): Double? =
        UnitConversions.feetAndInchesToCentimeters(heightFeet, heightInches)?.let { bmi(UnitConversions.poundsToKilograms(weightPounds), it) }

    fun scanConfidence(poseCoverage: Double, lighting: Double, framing: Double, multiviewCompleteness: Double, knownHeightCalibration: Double): ScanConfidence {
        val components = listOf(poseCoverage, lighting, framing, multiviewCompleteness, knownHeightCalibration).map { it.coerceIn(0.0, 1.0) }
        // The weights sum to 1.0 and each input is clamped, so the score stays between 0 and 1.
        val weighted = components.zip(listOf(0.30, 0.15, 0.20, 0.25, 0.10)).sumOf { it.first * it.second }
        val reasons = buildList {
            // The thresholds test the raw arguments, not the clamped values.
            if (poseCoverage < 0.72) add("Some body landmarks were not confidently visible.")
            if (lighting < 0.65) add("Uneven lighting can reduce silhouette consistency.")
            if (framing < 0.75) add("Keep the full body inside the guide.")
            if (multiviewCompleteness < 1.0) add("All four views are required for a multiview estimate.")
            // This disclaimer is added unconditionally, so the list is never empty.
            add("Photo-based estimates are experimental and are not medical measurements.")
        }
        return ScanConfidence(weighted, components[0], components[1], components[2], components[3], components[4], reasons)
    }

    fun weightChange(startingKg: Double, currentKg: Double): Double = round((currentKg - startingKg) * 10.0) / 10.0
}
