/*
 * Gathers observations, normalization diagnostics and per-level results into one serializable
 * report, with an optional assumed-height sweep and two flags.
 */
package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

/**
 * When decoding, the last three fields may be absent and then default to an empty list, false and
 * true.
 */
@Serializable
data class Engine9PairReport(
    val observations: List<Engine9Observation>,
    val normalization: Engine9NormalizationDiagnostics,
    val results: List<Engine9LevelResult>,
    val assumedHeightSweep: List<Engine9AssumedHeightRun> = emptyList(),
    val knownHeightScaleApplied: Boolean = false,
    val geometryStressMode: Boolean = true
)
