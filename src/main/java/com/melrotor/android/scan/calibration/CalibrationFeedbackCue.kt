/*
 * Bundles the optional spoken text, tone and haptic that CalibrationFeedbackController.play emits
 * together.
 */
package com.melrotor.android.scan.calibration

data class CalibrationFeedbackCue(
    val spokenText: String?,
    val tone: CalibrationFeedbackTone,
    val haptic: CalibrationFeedbackHaptic
)
