/*
 * Two-value enum naming the left or right anatomical side.
 */
package com.melrotor.android.scan.calibration

enum class CalibrationAnatomicalSide {
    LEFT,
    RIGHT,
}
