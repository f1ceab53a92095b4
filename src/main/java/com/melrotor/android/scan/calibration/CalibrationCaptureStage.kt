/*
 * Lists the stages an attempt passes through, in the order the state machine enforces.
 */
package com.melrotor.android.scan.calibration

internal enum class CalibrationCaptureStage {
    COUNTDOWN,
    IMAGE_CAPTURE,
    IMAGE_AVAILABLE,
    POST_CAPTURE_ANALYSIS,
}
