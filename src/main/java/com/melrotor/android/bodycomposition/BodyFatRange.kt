/*
 * Gives a central body-fat estimate with bounds, where policy version, model IDs and trend noise
 * gate trend comparisons.
 */
package com.melrotor.android.bodycomposition

data class BodyFatRange(
    val policyVersion: String = "body-composition-range-v2",
    val centralPercent: Double,
    val lowPercent: Double,
    val highPercent: Double,
    val confidence: CompositionConfidence,
    val modelIdsUsed: Set<String>,
    val modelSpreadPercentPoints: Double,
    val trendNoisePercentPoints: Double,
)
