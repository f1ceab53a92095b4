/*
 * Pairs a body fat percentage with its reference method and measurement time.
 */
package com.melrotor.android.bodycomposition

import java.time.Instant

data class TrustedBodyCompositionReference(
    val method: TrustedReferenceMethod,
    val bodyFatPercent: Double,
    val measuredAt: Instant,
)
