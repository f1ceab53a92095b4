/*
 * Tells the view model to skip weight entry for the given scan id.
 */
package com.melrotor.android.ui

private class SkipScanWeightAction(private val viewModel: MelroTorViewModel) : Function1<String, Unit> {
    override fun invoke(scanId: String) {
        viewModel.skipScanWeight(scanId)
    }
}
