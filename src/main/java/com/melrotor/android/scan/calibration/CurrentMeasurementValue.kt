/*
 * Holds the chosen value for one body area, with its origin and, for stored measurements, the
 * source record.
 */
package com.melrotor.android.scan.calibration

import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.Measurement

data class CurrentMeasurementValue(
    val bodyArea: BodyArea,
    val valueCm: Double,
    val capturedAt: String,
    val origin: CurrentMeasurementOrigin,
    val persistedMeasurement: Measurement? = null,
)
