/*
 * Vibration kinds for feedback cues; with NONE, playHaptic skips vibration entirely.
 */
package com.melrotor.android.scan.calibration

enum class CalibrationFeedbackHaptic { NONE, LIGHT, ACCEPTED, RETRY }
