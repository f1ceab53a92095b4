/*
 * Summarizes a profile's scan records: completed() keeps finished four-angle scans newest first,
 * and summary() reuses it to pick one overall state.
 */
package com.melrotor.android.domain

/**
 * Summarization of scan status for a profile.
 */
object ScanHistoryRules {

    /**
     * Every ScanAngle, so completion needs all of them captured.
     */
    private val requiredAngles = ScanAngle.entries.toSet()

    /** Completed (READY or NEEDS_REVIEW with all four angles) scans, newest first. */
    fun completed(scans: List<ScanRecord>): List<ScanRecord> =
        scans.filter { scan ->
            (scan.status == ScanStatus.READY || scan.status == ScanStatus.NEEDS_REVIEW) &&
                scan.capturedAngles.containsAll(requiredAngles)
        }.sortedByDescending { it.createdAt }

    fun summary(scans: List<ScanRecord>): ProfileScanSummary {
        val sorted = scans.sortedByDescending { it.createdAt }
        val completed = completed(scans)
        // Newest DRAFT, CAPTURED or PROCESSING scan; an older PROCESSING scan behind a newer DRAFT
        // gives SCANNING.
        val inFlight = sorted.firstOrNull {
            it.status == ScanStatus.DRAFT ||
                it.status == ScanStatus.CAPTURED ||
                it.status == ScanStatus.PROCESSING
        }

        // First match wins: FAILED gives INCOMPLETE only with nothing in flight or completed; an
        // empty list gives NOT_SCANNED.
        val state = when {
            inFlight?.status == ScanStatus.PROCESSING -> ProfileScanState.PROCESSING
            inFlight != null -> ProfileScanState.SCANNING
            completed.isNotEmpty() -> ProfileScanState.SCANNED
            sorted.any { it.status == ScanStatus.FAILED } -> ProfileScanState.INCOMPLETE
            else -> ProfileScanState.NOT_SCANNED
        }

        return ProfileScanSummary(
            state = state,
            completed = completed,
            latestCompleted = completed.firstOrNull(),
        )
    }
}
