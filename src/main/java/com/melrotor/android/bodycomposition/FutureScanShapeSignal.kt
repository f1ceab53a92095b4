/*
 * Identifies one shape signal by its id, model version, capture time and provenance.
 */
package com.melrotor.android.bodycomposition

import java.time.Instant

data class FutureScanShapeSignal(
    val signalId: String,
    val modelVersion: String,
    val capturedAt: Instant,
    val provenance: String,
)
