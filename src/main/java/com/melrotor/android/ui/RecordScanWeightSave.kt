package com.melrotor.android.ui

import com.melrotor.android.data.settings.unitSystem

private class RecordScanWeightSave(
    private val viewModel: MelroTorViewModel,
    private val id: String,
    private val scanId: String,
    private val weightKg: Double
) {
    suspend operator fun invoke(): Boolean {
        val units = viewModel.settings.value.unitSystem
        viewModel.container.profiles.recordScanWeight(id, scanId, weightKg, units)
        viewModel.container.settings.setSyncState("Saved — sync pending")
        // The local save and pending message come first; the Boolean returned is whatever
        // syncProfile reports.
        return viewModel.container.syncProfile(id)
    }
}
