/*
 * Image dimensions; construction throws IllegalArgumentException unless both width and height are
 * positive.
 */
package com.melrotor.android.scan.calibration

data class CalibrationPixelSize(
    val width: Int,
    val height: Int,
) {
    init {
        require(width > 0)
        require(height > 0)
    }
}
