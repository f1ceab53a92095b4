/*
 * Forwards a calibration tape comparison key to the view model so that entry is deleted.
 */
package com.melrotor.android.ui

private class DeleteCalibrationTapeComparisonAction(private val viewModel: MelroTorViewModel) : Function1<String, Unit> {
    override fun invoke(key: String) {
        viewModel.deleteCalibrationTapeComparison(key)
    }
}
