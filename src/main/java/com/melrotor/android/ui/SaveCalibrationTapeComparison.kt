package com.melrotor.android.ui

import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.UnitSystem

private class SaveCalibrationTapeComparison(
    private val viewModel: MelroTorViewModel,
    private val profile: Profile,
    private val measurementName: String,
    private val tapeValue: Double,
    private val units: UnitSystem
) {
    suspend operator fun invoke() {
        // The tape value is always stored locally first; the returned record decides whether the
        // container also hears of it.
        val record = viewModel.personalCalibrationStore.saveTapeComparison(
            profile.id,
            measurementName,
            tapeValue,
            units
        )
        // Only records tied to a calibration session are sent to the container
        record.sessionId?.let { sessionId ->
            viewModel.container.recordCalibrationTapeComparison(
                profile,
                sessionId,
                measurementName,
                tapeValue,
                units
            )
        }
        // Refresh runs with or without a session, so the local save is always picked up.
        viewModel.refreshPersonalCalibration()
    }
}
