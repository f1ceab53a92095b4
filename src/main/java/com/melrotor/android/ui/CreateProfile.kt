package com.melrotor.android.ui

import com.melrotor.android.domain.ProfileRules

suspend fun MelroTorViewModel.createProfile(name: String, heightCm: Double, weightKg: Double) {
    val errors = ProfileRules.validateBaseline(name, heightCm, weightKg)
    // Invalid input returns before any save, showing every rule message joined by spaces.
    if (errors.isNotEmpty()) { action.value = ActionState(false, errors.joinToString(" "), "baseline_invalid"); return }
    runProfileSaveAction { createProfileSave(name, heightCm, weightKg) }
}
