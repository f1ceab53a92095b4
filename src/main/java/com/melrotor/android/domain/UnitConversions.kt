/*
 * Converts weights and lengths between the canonical kilograms and centimeters and the values
 * shown for a UnitSystem. The display functions go from canonical to shown units, and the
 * canonical functions reverse them. The feet-and-inches pair splits or joins heights through a
 * total number of inches.
 */
package com.melrotor.android.domain

import kotlin.math.floor
import kotlin.math.round

object UnitConversions {
    const val KILOGRAMS_PER_POUND = 0.45359237
    const val CENTIMETERS_PER_INCH = 2.54

    fun displayWeight(kilograms: Double, units: UnitSystem): Double =
        when (units) {
            UnitSystem.METRIC -> kilograms
            UnitSystem.IMPERIAL -> kilogramsToPounds(kilograms)
        }

    fun displayLength(centimeters: Double, units: UnitSystem): Double =
        when (units) {
            UnitSystem.METRIC -> centimeters
            UnitSystem.IMPERIAL -> centimetersToInches(centimeters)
        }

    fun canonicalWeight(displayValue: Double, units: UnitSystem): Double =
        when (units) {
            UnitSystem.METRIC -> displayValue
            UnitSystem.IMPERIAL -> poundsToKilograms(displayValue)
        }

    fun canonicalLength(displayValue: Double, units: UnitSystem): Double =
        when (units) {
            UnitSystem.METRIC -> displayValue
            UnitSystem.IMPERIAL -> inchesToCentimeters(displayValue)
        }

    fun poundsToKilograms(pounds: Double): Double = pounds * KILOGRAMS_PER_POUND

    fun kilogramsToPounds(kilograms: Double): Double = kilograms / KILOGRAMS_PER_POUND

    fun inchesToCentimeters(inches: Double): Double = inches * CENTIMETERS_PER_INCH

    fun centimetersToInches(centimeters: Double): Double = centimeters / CENTIMETERS_PER_INCH

    fun feetAndInchesToCentimeters(feet: Int, inches: Double): Double? {
        // Inches must lie in [0, 12) so that each height has only one feet-and-inches form; 5 ft
        // 12 in returns null rather than being read as 6 ft.
        if (feet < 0 || inches < 0.0 || inches >= 12.0) {
            return null
        }
        return inchesToCentimeters(feet * 12.0 + inches)
    }

    fun centimetersToFeetAndInches(centimeters: Double): HeightParts {
        // Negative input is clamped, so the result is never below 0 ft 0.0 in.
        val rawInches = centimetersToInches(centimeters).coerceAtLeast(0.0)
        var feet = floor(rawInches / 12.0).toInt()
        // The remainder is rounded to one decimal. For example, 182.8 cm gives 71.97 in, which
        // splits into 5 ft and 11.97 in, and 11.97 rounds to 12.0.
        var inches = round(((rawInches) - (feet.toDouble() * 12.0)) * 10.0) / 10.0
        // Rounding may push the remainder up to a full foot
        if (inches >= 12.0) {
            feet += 1
            inches = 0.0
        }
        return HeightParts(feet = feet, inches = inches)
    }
}
