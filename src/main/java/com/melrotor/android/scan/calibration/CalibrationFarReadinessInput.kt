/*
 * Holds one frame's body-placement measurements and readiness flags, which
 * CalibrationFarReadinessPolicy.evaluate turns into a ready flag and a guidance phrase.
 */
package com.melrotor.android.scan.calibration

data class CalibrationFarReadinessInput(
    val confidence: Double,
    val bodyTop: Double,
    val bodyBottom: Double,
    val bodyCenterX: Double,
    val bodyHeight: Double,
    val orientationReady: Boolean,
    val postureReady: Boolean,
    val footVisibility: CalibrationFootVisibility
)
