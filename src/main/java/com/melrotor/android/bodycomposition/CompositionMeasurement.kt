/*
 * Holds one length reading in centimetres; every field except the value is optional and defaults
 * to null.
 */
package com.melrotor.android.bodycomposition

import java.time.Instant

data class CompositionMeasurement(
    val valueCm: Double,
    val uncertaintyCm: Double? = null,
    val confidence: Double? = null,
    val sourceMeasurementId: String? = null,
    val sourceScanId: String? = null,
    val measuredAt: Instant? = null,
    val sourceKind: String? = null,
)
