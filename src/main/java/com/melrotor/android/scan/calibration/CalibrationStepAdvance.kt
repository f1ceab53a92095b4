/*
 * Outcome of one capture attempt: the step left, the next step if any, and whether calibration
 * finished.
 */
package com.melrotor.android.scan.calibration

data class CalibrationStepAdvance(
    val attempt: CalibrationCaptureAttempt,
    val from: CalibrationStep,
    val to: CalibrationStep?,
    val completed: Boolean,
)
