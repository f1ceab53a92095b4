package com.melrotor.android.domain

import kotlinx.serialization.Serializable

/** Per-axis scan confidence. */
@Serializable
data class ScanConfidence(
    val overall: Double,
    val poseCoverage: Double,
    val lighting: Double,
    val framing: Double,
    val multiviewCompleteness: Double,
    val knownHeightCalibration: Double,
    val limitations: List<String>,
)
