package com.melrotor.android.ui

import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.UnitSystem

import unnamed.currentTimestamp

private suspend fun MelroTorViewModel.updateProfileAndSync(
    profile: Profile,
    units: UnitSystem
): Boolean {
    val requestedProfile = profile.copy(updatedAt = currentTimestamp())
    container.profiles.updateBaseline(requestedProfile, units)
    container.settings.setUnits(units.storedValue)
    // Baseline and units are stored locally first; the result depends only on syncProfile.
    container.settings.setSyncState("Saved — sync pending")
    return container.syncProfile(profile.id)
}
