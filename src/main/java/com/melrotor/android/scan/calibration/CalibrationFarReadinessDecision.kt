/*
 * Pairs a readiness flag with the guidance text that goes with it.
 */
package com.melrotor.android.scan.calibration

data class CalibrationFarReadinessDecision(
    val ready: Boolean,
    val guidance: String,
)
