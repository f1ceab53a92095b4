/*
 * Serializable record of normalization results, where only available is required and every other
 * field defaults to null, zero confidence or an empty warning list.
 */
package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

/**
 * Because each other field has a default, its key may be missing from decoded input.
 */
@Serializable
data class Engine9NormalizationDiagnostics(
    val available: Boolean,
    val normalizationMethod: String? = null,
    val frontReferenceSpanPx: Double? = null,
    val sideReferenceSpanPx: Double? = null,
    val normalizedReferenceSpan: Double? = null,
    val crossViewScaleFactor: Double? = null,
    val normalizationConfidence: Double = 0.0,
    val normalizationWarnings: List<String> = emptyList(),
)
