/*
 * Immutable record tying one capture attempt to its asset ID, view, remote scan angle and capture
 * timestamp.
 */
package com.melrotor.android.scan.calibration

import com.melrotor.android.domain.ScanAngle

data class CalibrationCaptureAsset(
    val assetId: String,
    val viewId: String,
    val attemptId: Long,
    val remoteAngle: ScanAngle,
    val capturedAt: String,
)
