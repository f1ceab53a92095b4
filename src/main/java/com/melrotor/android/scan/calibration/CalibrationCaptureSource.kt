/*
 * Tells whether a capture was started manually or automatically.
 */
package com.melrotor.android.scan.calibration

enum class CalibrationCaptureSource {
    MANUAL,
    AUTO,
}
