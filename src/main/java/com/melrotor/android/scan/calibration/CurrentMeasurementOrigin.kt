package com.melrotor.android.scan.calibration

/**
 * Names four sources a current measurement can come from.
 */
enum class CurrentMeasurementOrigin {
    PERSONAL_CALIBRATION,
    MANUAL,
    FOUR_VIEW_SCAN,
    OWNER_CORRECTION
}
