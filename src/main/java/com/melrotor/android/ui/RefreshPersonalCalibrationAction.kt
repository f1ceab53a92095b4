/*
 * Exposes personal calibration refresh as a no-argument function value.
 */
package com.melrotor.android.ui

private class RefreshPersonalCalibrationAction(private val viewModel: MelroTorViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.refreshPersonalCalibration()
    }
}
