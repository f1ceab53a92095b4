/*
 * Converts pixel coordinates into fractions of the image size, and computes where an image lands
 * when it is fit-centered inside a display. The results are tagged with the CONVENTION string.
 */
package com.melrotor.android.scan.calibration

import kotlin.math.min

object CalibrationCameraCoordinateContract {
    const val CONVENTION: String = "oriented_camera_crop_normalized_unmirrored_v1"

    /**
     * Divides each coordinate by the matching dimension. For example, pixel (540, 960) in a
     * 1080x1920 image gives (0.5, 0.5).
     */
    fun normalizedFromPixels(
        pixelX: Double,
        pixelY: Double,
        size: CalibrationPixelSize,
    ): CalibrationNormalizedPoint = CalibrationNormalizedPoint(pixelX / size.width, pixelY / size.height)

    fun fitCenterContentRect(
        displayWidth: Double,
        displayHeight: Double,
        imageWidth: Double,
        imageHeight: Double,
    ): CalibrationDisplayRect {
        require(displayWidth > 0.0 && displayHeight > 0.0)
        require(imageWidth > 0.0 && imageHeight > 0.0)
        // The smaller ratio keeps the whole image visible. For example, a 1080x2400 display with a
        // 720x1280 image gives scale 1.5 and content of 1080x1920.
        val scale = min(displayWidth / imageWidth, displayHeight / imageHeight)
        val contentWidth = imageWidth * scale
        val contentHeight = imageHeight * scale
        // The leftover space is split evenly on both sides, so that example gets left 0, top 240
        // and bottom 2160.
        val left = (displayWidth - contentWidth) * 0.5
        val top = (displayHeight - contentHeight) * 0.5
        return CalibrationDisplayRect(
            left = left,
            top = top,
            right = left + contentWidth,
            bottom = top + contentHeight,
        )
    }
}
