/*
 * Turns a profile, its measurements, scans and an optional personal calibration into a body
 * composition summary. calculate collects waist observations from gated measurements, plus one
 * calibration observation when the calibration belongs to the profile, and orders them newest
 * first. The newest observation and an earlier one from another measurement and scan each become a
 * result through calculateObservation. The trend engine then compares the two results. A timestamp
 * that fails to parse drops its observation instead of failing the call.
 */
package com.melrotor.android.bodycomposition

import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.scan.calibration.PersonalCalibrationRecord
import com.melrotor.android.scan.calibration.TrustedMeasurementGate
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

object BodyCompositionAdapter {
    /**
     * Always returns a summary: with no usable observation, the current result is still computed
     * from profile data alone and previous is null.
     */
    fun calculate(
        profile: Profile,
        measurements: List<Measurement>,
        scans: List<ScanRecord>,
        calculatedAt: Instant,
        personalCalibration: PersonalCalibrationRecord? = null,
    ): BodyCompositionSummary {
        // Measurements first pass through the calibration gate. Only waist readings whose
        // capturedAt parses as an Instant become observations, and mapNotNull drops the rest.
        val waistObservations = TrustedMeasurementGate.filterMeasurements(measurements, personalCalibration)
            .filter { it.bodyArea == BodyArea.WAIST }
            .mapNotNull { measurement ->
                instantOrNull(measurement)?.let { measuredAt ->
                    WaistObservation(
                        valueCm = measurement.valueCm,
                        confidence = measurement.confidence,
                        sourceMeasurementId = measurement.id,
                        sourceScanId = measurement.scanId,
                        measuredAt = measuredAt,
                        sourceKind = measurement.source.name
                    )
                }
            }

        // A calibration for another profile, or one whose completedAt does not parse, adds
        // nothing. Its id combines the profile id and completion time, and its scan id is null, so
        // it links to no scan.
        val personalObservation = personalCalibration
            ?.takeIf { it.profileId == profile.id }
            ?.let { calibration ->
                runCatching { Instant.parse(calibration.completedAt) }
                    .getOrNull()
                    ?.let { measuredAt ->
                        WaistObservation(
                            valueCm = calibration.waistAtNavelCm,
                            confidence = calibration.waistConfidence ?: calibration.measurementConfidence,
                            sourceMeasurementId = "personal-calibration:${calibration.profileId}:${calibration.completedAt}",
                            sourceScanId = null,
                            measuredAt = measuredAt,
                            sourceKind = "PERSONAL_CALIBRATION_ENGINE_${calibration.engineVersion}"
                        )
                    }
            }

        // The sort is stable, so on equal times the gated measurements stay ahead of the
        // calibration observation.
        val sortedWaistObservations = (waistObservations + listOfNotNull(personalObservation))
            .sortedByDescending { it.measuredAt }
        val latestObservation = sortedWaistObservations.firstOrNull()
        val latest = calculateObservation(profile, latestObservation, scans, calculatedAt)
        // The previous observation must come from another measurement and another scan than the latest one.
        val previousObservation = latestObservation?.let { current ->
            sortedWaistObservations.firstOrNull { observation ->
                observation.sourceMeasurementId != current.sourceMeasurementId &&
                    (
                        observation.sourceScanId == null ||
                            current.sourceScanId == null ||
                            observation.sourceScanId != current.sourceScanId
                        )
            }
        }
        // previous stays null when only one observation exists or every other one shares the
        // latest's non-null scan id, e.g. two waist readings from the same scan and nothing else.
        val previous = previousObservation?.let { calculateObservation(profile, it, scans, calculatedAt) }

        return BodyCompositionSummary(
            current = latest,
            trend = BodyCompositionTrendEngine.compare(latest, previous)
        )
    }

    private fun calculateObservation(
        profile: Profile,
        waist: WaistObservation?,
        scans: List<ScanRecord>,
        calculatedAt: Instant,
    ): BodyCompositionResult {
        // The date falls back in order: the waist time, then profile.updatedAt, then the first ten
        // characters of baselineCreatedAt read as an ISO date, then calculatedAt. Each instant is
        // read in UTC.
        val measurementDate = waist
            ?.measuredAt
            ?.atZone(ZoneOffset.UTC)
            ?.toLocalDate()
            ?: instantOrNull(profile.updatedAt)
                ?.atZone(ZoneOffset.UTC)
                ?.toLocalDate()
            ?: runCatching { LocalDate.parse(profile.baselineCreatedAt.take(10)) }.getOrNull()
            ?: calculatedAt.atZone(ZoneOffset.UTC).toLocalDate()
        // Only an observation carrying a scan id can match a scan. The calibration observation
        // never does, which leaves scanRepeatability null.
        val linkedScan = waist?.sourceScanId
            ?.let { scanId -> scans.firstOrNull { it.id == scanId } }
        return BodyCompositionEngine.calculate(
            BodyCompositionInput(
                heightCm = profile.heightCm,
                weightKg = profile.currentWeightKg,
                dateOfBirth = profile.dateOfBirth?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
                formulaSex = profile.formulaSex,
                measurementDate = measurementDate,
                calculatedAt = calculatedAt,
                null,
                null,
                abdomenAtNavel = waist?.let {
                    // Copies the observation field by field; uncertaintyCm is always null on this
                    // path.
                    AbdomenAtNavelMeasurement(
                        CompositionMeasurement(
                            valueCm = it.valueCm,
                            uncertaintyCm = null,
                            confidence = it.confidence,
                            sourceMeasurementId = it.sourceMeasurementId,
                            sourceScanId = it.sourceScanId,
                            measuredAt = it.measuredAt,
                            sourceKind = it.sourceKind
                        )
                    )
                },
                scanRepeatability = linkedScan?.confidence?.overall
            )
        )
    }

    /**
     * Shared form for gated measurements and the calibration reading; sourceMeasurementId is what
     * tells the latest apart when the previous one is chosen.
     */
    data class WaistObservation(
        val valueCm: Double,
        val confidence: Double?,
        val sourceMeasurementId: String,
        val sourceScanId: String?,
        val measuredAt: Instant,
        val sourceKind: String
    )

    private fun instantOrNull(measurement: Measurement): Instant? = instantOrNull(measurement.capturedAt)

    /**
     * Any parse failure yields null instead of throwing.
     */
    private fun instantOrNull(value: String): Instant? = runCatching { Instant.parse(value) }.getOrNull()
}
