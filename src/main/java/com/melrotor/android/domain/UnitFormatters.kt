/*
 * Renders canonical kilograms and centimeters as text for a UnitSystem, converting through
 * UnitConversions and printing one decimal. The full strings join the value and the unit. The
 * value and unit functions return the two parts separately. Height writes imperial values as feet
 * plus inches.
 */
package com.melrotor.android.domain

import java.util.Locale

object UnitFormatters {
    /**
     * Locale.US keeps '.' as the decimal mark whatever the device locale is, so 72.36 always
     * becomes "72.4".
     */
    private fun one(value: Double): String = String.format(Locale.US, "%.1f", value)

    fun weight(kilograms: Double, units: UnitSystem): String =
        when (units) {
            UnitSystem.METRIC -> "${one(kilograms)} kg"
            UnitSystem.IMPERIAL -> "${one(UnitConversions.kilogramsToPounds(kilograms))} lb"
        }

    fun length(centimeters: Double, units: UnitSystem): String =
        when (units) {
            UnitSystem.METRIC -> "${one(centimeters)} cm"
            UnitSystem.IMPERIAL -> "${one(UnitConversions.centimetersToInches(centimeters))} in"
        }

    fun lengthValue(centimeters: Double, units: UnitSystem): String =
        one(UnitConversions.displayLength(centimeters, units))

    fun lengthUnit(units: UnitSystem): String =
        when (units) {
            UnitSystem.METRIC -> "cm"
            UnitSystem.IMPERIAL -> "in"
        }

    fun weightValue(kilograms: Double, units: UnitSystem): String =
        one(UnitConversions.displayWeight(kilograms, units))

    fun weightUnit(units: UnitSystem): String =
        when (units) {
            UnitSystem.METRIC -> "kg"
            UnitSystem.IMPERIAL -> "lb"
        }

    fun height(centimeters: Double, units: UnitSystem): String =
        when (units) {
            UnitSystem.METRIC -> "${one(centimeters)} cm"
            UnitSystem.IMPERIAL -> {
                // This uses the split after rounding, so 182.8 cm shows as "6 ft 0.0 in" rather
                // than "5 ft 12.0 in".
                val parts = UnitConversions.centimetersToFeetAndInches(centimeters)
                "${parts.feet} ft ${one(parts.inches)} in"
            }
        }
}
