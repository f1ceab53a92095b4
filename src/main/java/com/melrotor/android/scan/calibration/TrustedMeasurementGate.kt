package com.melrotor.android.scan.calibration

import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.MeasurementSource
import kotlin.math.abs

/**
 * Trust gate for experimental photo-derived measurements.
 *
 * With a personal calibration record of engine version 8 or later, an
 * experimental measurement is kept only if its value is finite and positive,
 * its confidence is at least [MIN_EXPERIMENTAL_CONFIDENCE], and, for body areas
 * the calibration covers, it lies within [MAX_RELATIVE_DEVIATION] of the
 * calibrated value for that area.
 */
internal object TrustedMeasurementGate {
    private const val MAX_RELATIVE_DEVIATION = 0.25
    private const val MIN_EXPERIMENTAL_CONFIDENCE = 0.65

    /**
     * Returns [measurements] without the untrusted
     * [MeasurementSource.EXPERIMENTAL_PHOTO_ESTIMATE] entries; entries from other
     * sources are kept. Without a calibration of engine version 8 or later the
     * list is returned as is.
     */
    fun filterMeasurements(
        measurements: List<Measurement>,
        calibration: PersonalCalibrationRecord?,
    ): List<Measurement> {
        // A missing calibration or one from an engine before version 8 disables filtering
        // entirely.
        val trustedCalibration = calibration?.takeIf { it.engineVersion >= 8 } ?: return measurements
        return measurements.filter { measurement ->
            measurement.source != MeasurementSource.EXPERIMENTAL_PHOTO_ESTIMATE ||
                experimentalIsTrusted(measurement, trustedCalibration)
        }
    }

    internal fun experimentalIsTrusted(
        measurement: Measurement,
        calibration: PersonalCalibrationRecord,
    ): Boolean {
        // NaN, infinite, zero and negative values are rejected before any comparison.
        if (!measurement.valueCm.isFinite() || measurement.valueCm <= 0.0) return false
        // A measurement with no confidence is never trusted.
        val confidence = measurement.confidence ?: return false
        if (!confidence.isFinite() || confidence < MIN_EXPERIMENTAL_CONFIDENCE) return false
        val prediction = when (measurement.bodyArea) {
            BodyArea.SHOULDERS -> calibration.shoulderCircumferenceCm
            BodyArea.CHEST -> calibration.chestCm
            BodyArea.WAIST -> calibration.waistAtNavelCm
            BodyArea.ABDOMEN -> calibration.abdomenCm
            BodyArea.HIPS -> calibration.hipsCm
            else -> return true
        }
        // A covered area whose calibrated value is missing or unusable rejects the measurement
        // instead of passing it.
        if (prediction == null || !prediction.isFinite() || prediction <= 0.0) return false
        // Deviation is relative to the calibrated value: with 100 cm, 75 to 125 cm pass and 126 cm
        // fails.
        return abs(measurement.valueCm - prediction) / prediction <= MAX_RELATIVE_DEVIATION
    }
}
