/*
 * Reports elapsed against required hold time, capture readiness and a reset reason.
 */
package com.melrotor.android.scan.calibration

internal data class CalibrationHoldProgress(
    val elapsedMillis: Long,
    val requiredMillis: Long,
    val readyToCapture: Boolean,
    val resetReason: CalibrationHoldResetReason,
)
