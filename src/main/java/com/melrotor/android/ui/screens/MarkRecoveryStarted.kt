/*
 * Records through the application container that recovery of an interrupted calibration capture
 * has begun for the given profile.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.MelroTorApplication
import com.melrotor.android.PendingCalibrationCaptureRecovery
import com.melrotor.android.domain.Profile

internal suspend fun markRecoveryStarted(
    application: MelroTorApplication,
    profile: Profile,
    recovery: PendingCalibrationCaptureRecovery,
) {
    application.container.markCalibrationCaptureRecoveryStarted(profile, recovery)
}
