/*
 * Reasons a hold can restart, with NONE when no reset applies.
 */
package com.melrotor.android.scan.calibration

internal enum class CalibrationHoldResetReason {
    NONE,
    FRAMING_LOST,
    MOVEMENT,
    SAMPLE_GAP,
    INVALID_SAMPLE,
}
