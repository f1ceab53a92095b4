/*
 * Labels which engine authority stands behind a measurement; three values.
 */
package com.melrotor.android.scan.verification

enum class MeasurementAuthority {
    ENGINE8,
    ENGINE9,
    ENGINE8_FALLBACK,
}
