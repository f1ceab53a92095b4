/*
 * Forwards the measurements flow for the given profile id into the collector, or a single empty
 * list when no profile id is given.
 */
package com.melrotor.android.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private class MeasurementsFlatMapLatest(
    private val viewModel: MelroTorViewModel
) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, profileId: String?) {
        val flow = profileId?.let { selectedId -> viewModel.container.profiles.measurements(selectedId) } ?: flowOf(emptyList())
        collector.emitAll(flow)
    }
}
