/*
 * Feeds the given profile's timeline events into this collector; without a profileId it emits one
 * empty list and returns.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.TimelineEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<List<TimelineEvent>>.emitTimeline(
    viewModel: MelroTorViewModel,
    profileId: String?
) {
    // Suspends for as long as the timeline flow runs.
    emitAll(
        profileId?.let { viewModel.container.profiles.timeline(it) }
            ?: flowOf(emptyList())
    )
}
