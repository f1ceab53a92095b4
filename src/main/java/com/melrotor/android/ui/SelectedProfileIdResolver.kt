/*
 * Chooses the selected profile id: the saved one if some profile still has it, else the first
 * profile's id, or null for an empty list.
 */
package com.melrotor.android.ui

import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.domain.Profile

private class SelectedProfileIdResolver {
    suspend operator fun invoke(profiles: List<Profile>, settings: AppSettings): String? =
        settings.selectedProfileId?.takeIf { savedProfileId ->
            profiles.any { profile -> profile.id == savedProfileId }
        } ?: profiles.firstOrNull()?.id
}
