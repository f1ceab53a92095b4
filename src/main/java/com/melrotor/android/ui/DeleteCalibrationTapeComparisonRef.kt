package com.melrotor.android.ui

/**
 * Callable wrapper forwarding the comparison id to
 * MelroTorViewModel.deleteCalibrationTapeComparison.
 */
private class DeleteCalibrationTapeComparisonRef(private val receiver: MelroTorViewModel) {
    operator fun invoke(comparisonId: String) = receiver.deleteCalibrationTapeComparison(comparisonId)
}
