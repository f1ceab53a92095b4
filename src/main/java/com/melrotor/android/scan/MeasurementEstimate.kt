/*
 * Groups measurements with an overall confidence and warning messages.
 */
package com.melrotor.android.scan

import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.ScanConfidence

data class MeasurementEstimate(
    val measurements: List<Measurement>,
    val confidence: ScanConfidence,
    val warnings: List<String>
)
