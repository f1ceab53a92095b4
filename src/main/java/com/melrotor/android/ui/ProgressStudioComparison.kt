/*
 * Builds progress comparisons between two completed scans of one profile. eligibleScans lists that
 * profile's completed scans whose creation time parses, oldest first, with id breaking ties, and
 * both defaultPair and select pick their pairs from that list in that order. compare then passes
 * measurements through the trusted measurement gate, keeps the newest valid reading per body area
 * for each scan, and returns a delta for every body area plus the elapsed whole days.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.ScanHistoryRules
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.scan.calibration.PersonalCalibrationRecord
import com.melrotor.android.scan.calibration.TrustedMeasurementGate
import java.time.Duration
import java.time.Instant

internal object ProgressStudioComparison {
    // Scans whose timestamp cannot be parsed are excluded.
    private fun toTimedScan(record: ScanRecord): Pair<ScanRecord, Instant>? {
        // A createdAt that Instant.parse rejects yields null, which mapNotNull in eligibleScans
        // uses to drop the scan.
        val createdAt = record.createdAt.instantOrNull() ?: return null
        return record to createdAt
    }

    private fun scanFromTimed(
        value: Pair<ScanRecord, Instant>,
    ): ScanRecord = value.first

    private fun isInProfile(profileId: String, record: ScanRecord): Boolean =
        record.profileId == profileId

    private fun isMeasurementInScan(scanId: String, measurement: Measurement): Boolean =
        measurement.scanId == scanId

    /**
     * Only pair.from's profile is checked, and the value must be a finite number above zero, so
     * NaN, infinite, zero and negative readings are dropped.
     */
    private fun isPairMeasurement(pair: ProgressScanPair, measurement: Measurement): Boolean =
        measurement.profileId == pair.from.profileId &&
            measurement.scanId in setOf(pair.from.id, pair.to.id) &&
            measurement.valueCm.isFinite() &&
            measurement.valueCm > 0.0

    private fun String.instantOrNull(): Instant? = runCatching { Instant.parse(this) }.getOrNull()

    // The newest row wins, with id as the final deterministic tie breaker
    // when timestamps match.
    private fun latestByArea(
        measurements: List<Measurement>,
        scanId: String,
    ): Map<BodyArea, Measurement> = measurements.asSequence()
        .filter { isMeasurementInScan(scanId, it) }
        .groupBy { it.bodyArea }
        .mapValues { (_, values) ->
            values.maxWith(compareBy<Measurement> { it.capturedAt }.thenBy { it.id })
        }

    // Only measurements that pass the trusted measurement gate and belong to
    // the pair's scans are compared. Both scan timestamps must be parseable.
    fun compare(
        pair: ProgressScanPair,
        measurements: List<Measurement>,
        personalCalibration: PersonalCalibrationRecord?,
    ): ProgressComparisonSnapshot {
        // The gate runs first, so calibration decides which readings are trusted before they are
        // narrowed to the pair's two scans.
        val renderable = TrustedMeasurementGate.filterMeasurements(
            measurements = measurements,
            calibration = personalCalibration,
        ).filter { isPairMeasurement(pair, it) }

        val from = latestByArea(renderable, pair.from.id)
        val to = latestByArea(renderable, pair.to.id)
        // checkNotNull throws IllegalStateException if a timestamp does not parse; pairs from
        // defaultPair or select come from eligibleScans, where both timestamps already parsed.
        val fromDate = checkNotNull(pair.from.createdAt.instantOrNull())
        val toDate = checkNotNull(pair.to.createdAt.instantOrNull())
        // toDays truncates toward zero, so scans 36 hours apart give 1, and a to scan older than
        // from gives a negative count.
        val elapsedDays = Duration.between(fromDate, toDate).toDays()
        // Every BodyArea entry gets a delta, in declaration order, with null on a side that has no
        // reading for that area.
        val deltas = BodyArea.entries.map { area ->
            HistoricalMeasurementDelta(area, from[area], to[area])
        }
        return ProgressComparisonSnapshot(
            pair = pair,
            elapsedDays = elapsedDays,
            measurements = deltas,
        )
    }

    // The default view compares the two most recent eligible scans.
    fun defaultPair(profileId: String, scans: List<ScanRecord>): ProgressScanPair? {
        val eligible = eligibleScans(profileId, scans)
        if (eligible.size < 2) return null
        // With eligible scans A, B and C, lastIndex is 2, so the pair is B (index 1) to C (index
        // 2).
        return ProgressScanPair(eligible[eligible.lastIndex - 1], eligible.last())
    }

    // Only completed scans in the given profile may participate in a comparison,
    // ordered from oldest to newest.
    fun eligibleScans(profileId: String, scans: List<ScanRecord>): List<ScanRecord> = ScanHistoryRules
        .completed(scans)
        .asSequence()
        .filter { isInProfile(profileId, it) }
        .mapNotNull { record -> toTimedScan(record) }
        .sortedWith(compareBy({ it.second }, { it.first.id }))
        .map(::scanFromTimed)
        .toList()

    // Reversed selections are normalized so the pair always runs from the
    // older scan to the newer scan.
    fun select(
        profileId: String,
        scans: List<ScanRecord>,
        fromScanId: String,
        toScanId: String,
    ): ProgressPairSelection {
        val eligible = eligibleScans(profileId, scans)
        val from = eligible.firstOrNull { it.id == fromScanId }
            ?: return ProgressPairSelection(error = "The selected starting scan is no longer available.")
        val to = eligible.firstOrNull { it.id == toScanId }
            ?: return ProgressPairSelection(error = "The selected comparison scan is no longer available.")
        // Rejecting matching ids here means a pair never has the same scan on both sides.
        if (from.id == to.id) {
            return ProgressPairSelection(error = "Choose two different completed scans.")
        }
        val fromIndex = eligible.indexOfFirst { it.id == from.id }
        val toIndex = eligible.indexOfFirst { it.id == to.id }
        // Positions in the oldest-first list decide the order; when the chosen starting scan is
        // the newer one, the two are swapped and swapped is set to true.
        return if (fromIndex < toIndex) {
            ProgressPairSelection(pair = ProgressScanPair(from = from, to = to))
        } else {
            ProgressPairSelection(pair = ProgressScanPair(from = to, to = from), swapped = true)
        }
    }
}
