package com.melrotor.android.domain

/**
 * summary() sets latestCompleted to completed.firstOrNull(), which is null when nothing has
 * completed.
 */
data class ProfileScanSummary(
    val state: ProfileScanState,
    /** Completed scans, newest first. */
    val completed: List<ScanRecord>,
    val latestCompleted: ScanRecord?,
)
