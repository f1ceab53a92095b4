package com.melrotor.android.ui

import com.melrotor.android.domain.Profile

internal suspend fun MelroTorViewModel.syncCompletedProfile(profile: Profile) {
    // Only the profile id is passed on to the sync.
    container.syncProfile(profile.id)
}
