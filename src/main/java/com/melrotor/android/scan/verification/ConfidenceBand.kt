/*
 * Grades confidence in a measurement, from HIGH down to WITHHELD.
 */
package com.melrotor.android.scan.verification

enum class ConfidenceBand {
    HIGH,
    MODERATE,
    LOW,
    WITHHELD,
}
