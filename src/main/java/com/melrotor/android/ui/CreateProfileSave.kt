package com.melrotor.android.ui

import com.melrotor.android.data.settings.getUnitSystem
import com.melrotor.android.domain.Profile

/**
 * Name is trimmed before storing; the returned profile's id drives selection and sync below.
 */
internal suspend fun MelroTorViewModel.createProfileSave(name: String, heightCm: Double, weightKg: Double) =
    container.profiles.createBaseline(Profile(name = name.trim(), heightCm = heightCm, weightKg = weightKg), settings.value.getUnitSystem()).let {
        // Profile is selected and marked pending before sync, so a failed sync leaves it saved
        // locally.
        container.settings.selectProfile(it.id)
        container.settings.setSyncState("Saved — sync pending")
        container.syncProfile(it.id)
    }
