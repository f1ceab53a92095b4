package com.melrotor.android.ui

import com.melrotor.android.data.settings.unitSystem

private class RecordWeightSave(
    private val viewModel: MelroTorViewModel,
    private val id: String,
    private val weightKg: Double
) {
    suspend operator fun invoke(): Boolean {
        // Units come from the settings current at save time, not when this object was built.
        val units = viewModel.settings.value.unitSystem
        viewModel.container.profiles.recordWeight(id, weightKg, units)
        viewModel.container.settings.setSyncState("Saved — sync pending")
        return viewModel.container.syncProfile(id)
    }
}
