/*
 * Enumerates seven calibration feedback tone values, from NONE through COMPLETE.
 */
package com.melrotor.android.scan.calibration

enum class CalibrationFeedbackTone {
    NONE,
    READY,
    COUNTDOWN,
    IMAGE_TAKEN,
    ACCEPTED,
    RETRY,
    COMPLETE,
}
