/*
 * Holds one measurement's outcome for serialization: status, an optional released estimate,
 * confidence scores, the estimator and views used, and any validity reasons or shape warnings.
 */
package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

/**
 * The last five fields have defaults (null or 0.0), so kotlinx.serialization can decode input that
 * leaves them out.
 */
@Serializable
data class Engine9LevelResult(
    val measurement: String,
    val status: Engine9Status,
    val releasedEstimate: Double?,
    val confidence: Double,
    val estimatorUsed: String?,
    val fallbackUsed: Boolean,
    val primaryDepthStatus: String,
    val validityReasons: List<String>,
    val shapeWarnings: List<String>,
    val viewsUsed: List<String>,
    val silhouetteQuality: Engine9SilhouetteQuality? = null,
    val captureQualityConfidence: Double = 0.0,
    val scaleConfidence: Double = 0.0,
    val measurementReliability: Double = 0.0,
    val scaleMethod: String? = null,
)
