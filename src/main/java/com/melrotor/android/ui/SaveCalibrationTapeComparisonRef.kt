/*
 * Callable wrapper passing the type, the centimetre measurement and the unit system unchanged to
 * MelroTorViewModel.saveCalibrationTapeComparison.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.UnitSystem

private class SaveCalibrationTapeComparisonRef(private val receiver: MelroTorViewModel) {
    operator fun invoke(type: String, measuredCentimeters: Double, system: UnitSystem) = receiver.saveCalibrationTapeComparison(type, measuredCentimeters, system)
}
