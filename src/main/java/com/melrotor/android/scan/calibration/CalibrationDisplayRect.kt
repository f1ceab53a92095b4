/*
 * Rectangle in double coordinates; width and height turn negative if the edges are inverted.
 */
package com.melrotor.android.scan.calibration

data class CalibrationDisplayRect(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double,
) {
    val width: Double get() = right - left
    val height: Double get() = bottom - top
}
