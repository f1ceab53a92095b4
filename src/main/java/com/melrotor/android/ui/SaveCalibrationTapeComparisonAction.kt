/*
 * Forwards a tape comparison key, the measured value and its unit system to the view model for
 * saving.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.UnitSystem

private class SaveCalibrationTapeComparisonAction(private val viewModel: MelroTorViewModel) : Function3<String, Double, UnitSystem, Unit> {
    override fun invoke(key: String, value: Double, unitSystem: UnitSystem) {
        viewModel.saveCalibrationTapeComparison(key, value, unitSystem)
    }
}
