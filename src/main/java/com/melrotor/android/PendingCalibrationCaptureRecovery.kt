/*
 * Groups a session id, calibration step, attempt id and vault photo as one value.
 */
package com.melrotor.android

import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.scan.calibration.CalibrationStep

data class PendingCalibrationCaptureRecovery(
    val sessionId: String,
    val step: CalibrationStep,
    val attemptId: Long,
    val photo: VaultPhoto,
)
