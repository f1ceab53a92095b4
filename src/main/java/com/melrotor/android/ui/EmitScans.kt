/*
 * Forwards the given profile's scan records into this collector, or emits a single empty list when
 * profileId is null.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.ScanRecord
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<List<ScanRecord>>.emitScans(
    viewModel: MelroTorViewModel,
    profileId: String?
) {
    // Returns only after the chosen flow finishes.
    emitAll(
        profileId?.let { viewModel.container.profiles.scans(it) }
            ?: flowOf(emptyList())
    )
}
