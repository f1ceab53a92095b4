package com.melrotor.android.ui

private class SkipScanWeight(
    private val viewModel: MelroTorViewModel,
    private val id: String,
    private val scanId: String
) {
    suspend operator fun invoke() {
        // Unlike the weight saves, this neither marks sync pending nor triggers a sync.
        viewModel.container.profiles.skipScanWeight(id, scanId)
    }
}
