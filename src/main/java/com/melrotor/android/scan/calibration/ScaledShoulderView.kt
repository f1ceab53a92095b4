package com.melrotor.android.scan.calibration

/**
 * A scan view with its shoulder span in pixels, its inches-per-pixel
 * scale, and whether the view is usable.
 */
internal data class ScaledShoulderView(
    val view: ScanView,
    val shoulderSpanPixels: Double?,
    val inchesPerPixel: Double?,
    val usable: Boolean,
)
