/*
 * Picks one current circumference per body area for a profile by merging stored measurements with
 * the profile's personal calibration. Stored values are kept only if they belong to the profile
 * and are finite and positive, then reduced to the newest per area. Calibration fields are used
 * only when the record belongs to the same profile. For each area, the calibration value wins
 * unless a stored value was captured strictly later, and areas with neither are left out.
 */
package com.melrotor.android.scan.calibration

import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.MeasurementSource
import java.time.Instant

internal object CurrentMeasurementSelection {
    /**
     * Orders by capture time and breaks ties by id, so equal timestamps still pick one record
     * deterministically.
     */
    private val PERSISTED_RECENCY = Comparator<Measurement> { left, right -> left.compareByRecency(right) }

    fun select(
        profileId: String,
        measurements: List<Measurement>,
        personalCalibration: PersonalCalibrationRecord?,
    ): List<CurrentMeasurementValue> {
        val latestPersistedByArea = measurements
            .asSequence()
            .filter { it.isUsableForProfile(profileId) }
            .groupBy { it.bodyArea }
            .mapValues { (_, values) -> values.maxWith(PERSISTED_RECENCY) }
        // A calibration record for a different profile is ignored as if absent.
        val calibration = personalCalibration?.takeIf { it.profileId == profileId }
        // Null, zero, negative or non-finite calibration fields are dropped, so that area falls
        // back to its stored value.
        val calibrationByArea = calibration
            ?.let {
                listOf(
                    BodyArea.SHOULDERS to it.shoulderCircumferenceCm,
                    BodyArea.CHEST to it.chestCm,
                    BodyArea.WAIST to it.waistAtNavelCm,
                    BodyArea.ABDOMEN to it.abdomenCm,
                    BodyArea.HIPS to it.hipsCm,
                )
            }
            .orEmpty()
            .mapNotNull { (area, value) -> value?.takeIf { it.isUsableMeasurement() }?.let { area to it } }
            .toMap()
        // Results follow BodyArea declaration order.
        return BodyArea.entries.mapNotNull { area ->
            val persisted = latestPersistedByArea[area]
            val calibrated = calibrationByArea[area]
            // Equal timestamps compare as 0, so a stored value captured at the same instant the
            // calibration completed still loses to the calibration.
            when {
                // The calibration wins unless a persisted measurement was captured after it.
                calibration != null && calibrated != null &&
                    (persisted == null || compareTimestamps(calibration.completedAt, persisted.capturedAt) >= 0) -> {
                    CurrentMeasurementValue(
                        bodyArea = area,
                        valueCm = calibrated,
                        capturedAt = calibration.completedAt,
                        origin = CurrentMeasurementOrigin.PERSONAL_CALIBRATION,
                    )
                }
                persisted != null -> persisted.toCurrentValue()
                else -> null
            }
        }
    }

    private fun Measurement.isUsableForProfile(profileId: String): Boolean =
        this.profileId == profileId && valueCm.isUsableMeasurement()

    private fun Measurement.compareByRecency(other: Measurement): Int = compareTimestamps(capturedAt, other.capturedAt)
        .takeIf { it != 0 } ?: id.compareTo(other.id)

    /**
     * Calibration-based values leave persistedMeasurement null, so only this path links a result
     * back to its stored record.
     */
    private fun Measurement.toCurrentValue(): CurrentMeasurementValue = CurrentMeasurementValue(
        bodyArea = bodyArea,
        valueCm = valueCm,
        capturedAt = capturedAt,
        origin = when (source) {
            // The when has no else, so a new MeasurementSource value needs a branch here to
            // compile.
            MeasurementSource.MANUAL -> CurrentMeasurementOrigin.MANUAL
            MeasurementSource.EXPERIMENTAL_PHOTO_ESTIMATE -> CurrentMeasurementOrigin.FOUR_VIEW_SCAN
            MeasurementSource.OWNER_CORRECTION -> CurrentMeasurementOrigin.OWNER_CORRECTION
        },
        persistedMeasurement = this,
    )

    private fun Double.isUsableMeasurement(): Boolean = isFinite() && this > 0.0

    // Falls back to plain string comparison when either timestamp cannot be parsed as an Instant.
    private fun compareTimestamps(left: String, right: String): Int {
        // runCatching turns a parse failure into null, and one unparsable side is enough to switch
        // both timestamps to string order.
        val leftInstant = runCatching { Instant.parse(left) }.getOrNull()
        val rightInstant = runCatching { Instant.parse(right) }.getOrNull()
        return if (leftInstant != null && rightInstant != null) {
            leftInstant.compareTo(rightInstant)
        } else {
            left.compareTo(right)
        }
    }
}
