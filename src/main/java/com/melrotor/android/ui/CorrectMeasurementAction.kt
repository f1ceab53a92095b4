/*
 * Adapts measurement correction into a function value. It forwards the measurement, the new value
 * and the reason unchanged.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.Measurement

private class CorrectMeasurementAction(private val viewModel: MelroTorViewModel) : Function3<Measurement, Double, String, Unit> {
    override fun invoke(measurement: Measurement, value: Double, reason: String) {
        viewModel.correctMeasurement(measurement, value, reason)
    }
}
