/*
 * Carries an accept or reject result with a reason code and an actionable message.
 */
package com.melrotor.android.scan.calibration

data class CalibrationCaptureDecision(
    val accepted: Boolean,
    val reasonCode: String,
    val actionableMessage: String,
)
