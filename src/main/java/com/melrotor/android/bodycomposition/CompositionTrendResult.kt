/*
 * Reports one trend outcome: a required status, with the delta, day span, noise gate and reason
 * optional.
 */
package com.melrotor.android.bodycomposition

data class CompositionTrendResult(
    val policyVersion: String = "body-composition-trend-v1",
    val status: CompositionTrendStatus,
    val deltaPercentPoints: Double? = null,
    val days: Long? = null,
    val noiseGatePercentPoints: Double? = null,
    val reason: String? = null,
)
