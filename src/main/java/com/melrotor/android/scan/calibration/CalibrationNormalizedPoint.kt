/*
 * A bare x, y pair with no range check on either coordinate.
 */
package com.melrotor.android.scan.calibration

data class CalibrationNormalizedPoint(
    val x: Double,
    val y: Double,
)
