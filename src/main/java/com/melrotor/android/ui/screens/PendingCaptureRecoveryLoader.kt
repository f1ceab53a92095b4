/*
 * Fetches the pending calibration capture recoveries for one profile by delegating straight to the
 * application container.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.MelroTorApplication
import com.melrotor.android.PendingCalibrationCaptureRecovery
import com.melrotor.android.domain.Profile

internal suspend fun loadPendingCaptureRecoveries(
    application: MelroTorApplication,
    profile: Profile,
): List<PendingCalibrationCaptureRecovery> = application.container.pendingCalibrationCaptureRecoveries(profile)
