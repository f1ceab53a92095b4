/*
 * Describes one capture attempt: its sequence id, target step and trigger source.
 */
package com.melrotor.android.scan.calibration

data class CalibrationCaptureAttempt(
    val id: Long,
    val step: CalibrationStep,
    val source: CalibrationCaptureSource,
)
