/*
 * Pairs the current composition result with its trend for display.
 */
package com.melrotor.android.bodycomposition

data class BodyCompositionSummary(
    val current: BodyCompositionResult,
    val trend: CompositionTrendResult,
)
