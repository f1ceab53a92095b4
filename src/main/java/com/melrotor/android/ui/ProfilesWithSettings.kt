/*
 * Pairs profiles with settings in the shape that FirstProfileSelector collects.
 */
package com.melrotor.android.ui

import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.domain.Profile

/**
 * The view model receiver itself is unused.
 */
internal suspend fun MelroTorViewModel.profilesWithSettings(
    profiles: List<Profile>,
    settings: AppSettings
): Pair<List<Profile>, AppSettings> = profiles to settings
