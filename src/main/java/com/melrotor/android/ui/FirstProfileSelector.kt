/*
 * Collects profile lists paired with settings and automatically selects the first profile whenever
 * none is selected yet.
 */
package com.melrotor.android.ui

import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.domain.Profile
import kotlinx.coroutines.flow.FlowCollector

internal class FirstProfileSelector(
    private val model: MelroTorViewModel
) : FlowCollector<Pair<List<Profile>, AppSettings>> {
    override suspend fun emit(value: Pair<List<Profile>, AppSettings>) {
        val profiles = value.first
        val settings = value.second
        // An empty list leaves the selection null, and an existing selection is never replaced.
        if (settings.selectedProfileId == null && profiles.isNotEmpty()) {
            model.container.settings.selectProfile(profiles.first().id)
        }
    }
}
