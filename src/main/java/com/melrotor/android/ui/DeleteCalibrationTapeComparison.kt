package com.melrotor.android.ui

import com.melrotor.android.domain.Profile

internal suspend fun MelroTorViewModel.deleteCalibrationTapeComparison(
        profile: Profile,
        measurementName: String,
    ) {
        val record = personalCalibrationStore.deleteTapeComparison(profile.id, measurementName)
        // Remote delete runs only when the local record had a session id; local deletion always
        // happens first.
        record.sessionId?.let { container.deleteCalibrationTapeComparison(profile, it, measurementName) }
        refreshPersonalCalibration()
    }
