/*
 * Lists the six outcomes that foot visibility classification can return.
 */
package com.melrotor.android.scan.calibration

enum class CalibrationFootVisibility {
    SAFE,
    CROPPED,
    NEAR_EDGE,
    LOW_CONFIDENCE,
    NOT_DETECTED,
    MASK_UNCERTAIN,
}
