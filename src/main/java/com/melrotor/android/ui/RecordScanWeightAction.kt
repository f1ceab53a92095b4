/*
 * Forwards a scan id and a weight to the view model so the weight is recorded.
 */
package com.melrotor.android.ui

private class RecordScanWeightAction(private val viewModel: MelroTorViewModel) : Function2<String, Double, Unit> {
    override fun invoke(scanId: String, weight: Double) {
        viewModel.recordScanWeight(scanId, weight)
    }
}
