/*
 * Logs a failed recovery of an interrupted calibration capture and names the failure after the
 * exception's class. For example, an IOException yields post_capture_recovery_IOException.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.MelroTorApplication
import com.melrotor.android.PendingCalibrationCaptureRecovery
import com.melrotor.android.domain.Profile

internal suspend fun recordRecoveryFailure(
    application: MelroTorApplication,
    profile: Profile,
    recovery: PendingCalibrationCaptureRecovery,
    error: Exception,
) {
    application.container.recordCalibrationCaptureRecoveryFailure(
        profile = profile,
        recovery = recovery,
        failureReason = "post_capture_recovery_${error.javaClass.simpleName}",
    )
}
