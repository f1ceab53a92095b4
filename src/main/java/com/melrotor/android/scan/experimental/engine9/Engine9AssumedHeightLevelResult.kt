/*
 * Holds one serializable assumed-height result, where the estimate and estimator may be null
 * alongside a status and validity reasons.
 */
package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

/**
 * For kotlinx.serialization to generate a serializer here, every property type, including
 * Engine9Status, must itself be serializable.
 */
@Serializable
data class Engine9AssumedHeightLevelResult(
    val measurement: String,
    val status: Engine9Status,
    val assumedHeightEstimateInches: Double?,
    val estimatorUsed: String?,
    val fallbackUsed: Boolean,
    val primaryDepthStatus: String,
    val validityReasons: List<String>,
)
