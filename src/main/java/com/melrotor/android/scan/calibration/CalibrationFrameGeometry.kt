/*
 * Maps points between a buffer crop, a rotated canonical frame normalized to 0..1, and the
 * displayed view. bufferPointToCanonical turns pixels into canonical coordinates.
 * canonicalPointToBuffer undoes it, but returns buffer pixel coordinates inside a
 * CalibrationNormalizedPoint. canonicalToDisplay then applies front-camera mirroring.
 */
package com.melrotor.android.scan.calibration

internal data class CalibrationFrameGeometry(
    val bufferSize: CalibrationPixelSize,
    val cropRect: CalibrationPixelRect,
    val rotationDegrees: Int,
    val frontCameraMirroredOnDisplay: Boolean,
) {
    init {
        require(rotationDegrees in setOf(0, 90, 180, 270))
        // The crop must already lie inside the buffer, because clamping it has to leave it
        // unchanged.
        require(cropRect.clampTo(bufferSize) == cropRect)
    }

    /**
     * Swaps width and height for quarter turns, so a 640x480 crop at 90 degrees gives 480x640.
     */
    val orientedSize: CalibrationPixelSize
        get() = if (rotationDegrees == 90 || rotationDegrees == 270) {
            CalibrationPixelSize(cropRect.height, cropRect.width)
        } else {
            CalibrationPixelSize(cropRect.width, cropRect.height)
        }

    fun bufferPointToCanonical(pixelX: Double, pixelY: Double): CalibrationNormalizedPoint {
        val cropX = (pixelX - cropRect.left) / cropRect.width
        val cropY = (pixelY - cropRect.top) / cropRect.height
        return when (rotationDegrees) {
            0 -> CalibrationNormalizedPoint(cropX, cropY)
            // At 90 degrees, crop point (0.2, 0.1) becomes canonical (0.9, 0.2).
            90 -> CalibrationNormalizedPoint(1.0 - cropY, cropX)
            180 -> CalibrationNormalizedPoint(1.0 - cropX, 1.0 - cropY)
            270 -> CalibrationNormalizedPoint(cropY, 1.0 - cropX)
            else -> error("Unsupported rotation")
        }
    }

    fun canonicalPointToBuffer(point: CalibrationNormalizedPoint): CalibrationNormalizedPoint {
        val cropPoint = when (rotationDegrees) {
            0 -> point
            // Inverts the 90 case, so canonical (0.9, 0.2) returns to crop (0.2, 0.1).
            90 -> CalibrationNormalizedPoint(point.y, 1.0 - point.x)
            180 -> CalibrationNormalizedPoint(1.0 - point.x, 1.0 - point.y)
            270 -> CalibrationNormalizedPoint(1.0 - point.y, point.x)
            else -> error("Unsupported rotation")
        }
        return CalibrationNormalizedPoint(
            x = cropRect.left + cropPoint.x * cropRect.width,
            y = cropRect.top + cropPoint.y * cropRect.height,
        )
    }

    fun canonicalToDisplay(point: CalibrationNormalizedPoint): CalibrationNormalizedPoint {
        return if (frontCameraMirroredOnDisplay) {
            CalibrationNormalizedPoint(1.0 - point.x, point.y)
        } else {
            point
        }
    }
}
