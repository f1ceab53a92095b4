package com.melrotor.android.scan.calibration

/** Asset, view and attempt that a pending calibration capture belongs to. */
data class PendingCalibrationCapture(
    val assetId: String,
    val viewId: String,
    val attemptId: Long,
)
