/*
 * Serializable record grouping a silhouette quality level with its score, confidence, reason codes
 * and metrics.
 */
package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

/**
 * The generated serializer only compiles if Engine9SilhouetteQualityMetrics is serializable too.
 */
@Serializable
data class Engine9SilhouetteQuality(
    val level: Engine9SilhouetteQualityLevel,
    val qualityScore: Double,
    val confidence: Double,
    val reasonCodes: List<String>,
    val metrics: Engine9SilhouetteQualityMetrics
)
