/*
 * An integer pixel rectangle whose width and height are right minus left and bottom minus top,
 * with clamping into an image size.
 */
package com.melrotor.android.scan.calibration

data class CalibrationPixelRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top

    /**
     * Keeps left and top inside 0 to size minus 1, and keeps right and bottom at least one past
     * them. The result always has a width and height of at least 1. For example, left 1200 on a
     * width of 1000 gives left 999 and right 1000.
     */
    fun clampTo(size: CalibrationPixelSize): CalibrationPixelRect {
        val safeLeft = left.coerceIn(0, size.width - 1)
        val safeTop = top.coerceIn(0, size.height - 1)
        val safeRight = right.coerceIn(safeLeft + 1, size.width)
        val safeBottom = bottom.coerceIn(safeTop + 1, size.height)
        return CalibrationPixelRect(safeLeft, safeTop, safeRight, safeBottom)
    }
}
