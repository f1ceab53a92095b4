/*
 * Bundles a compared scan pair with its elapsed day count and its per-area measurement changes.
 */
package com.melrotor.android.ui

data class ProgressComparisonSnapshot(
    val pair: ProgressScanPair,
    val elapsedDays: Long,
    val measurements: List<HistoricalMeasurementDelta>
)
