/*
 * One frame's readiness flag with optional body centre and scale.
 */
package com.melrotor.android.scan.calibration

internal data class CalibrationStabilitySample(
    val ready: Boolean,
    val centerX: Double?,
    val centerY: Double?,
    val bodyScale: Double?,
)
