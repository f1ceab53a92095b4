/*
 * Serializable record of one assumed-height run: an assumed height, front and side pixel-per-inch
 * scales that may be null, and a list of per-level results.
 */
package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

@Serializable
data class Engine9AssumedHeightRun(
    val assumedHeightInches: Double,
    val frontPixelsPerInch: Double?,
    val sidePixelsPerInch: Double?,
    val results: List<Engine9AssumedHeightLevelResult>,
)
