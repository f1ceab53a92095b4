package com.melrotor.android.scan.calibration

/** One horizontal width sample measured across a band of rows. */
internal data class WidthSample(
    val widthPixels: Double?,
    val confidence: Double,
    val rowsUsed: Int,
    val rowVariationPercent: Double?,
    val limbRiskPercent: Double,
    val corridorClipPercent: Double,
    /** Row counts default to 0; corridor edges default to -1. */
    val contourRows: Int = 0,
    val frameRejectedRows: Int = 0,
    val widthRejectedRows: Int = 0,
    val corridorLeftPx: Int = -1,
    val corridorRightPx: Int = -1,
)
