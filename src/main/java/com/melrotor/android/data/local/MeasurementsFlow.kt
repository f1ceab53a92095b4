/*
 * Exposes a measurement entity flow as a domain flow by collecting it through
 * MeasurementsCollector.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.Measurement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps entity flows to domain flows.
class MeasurementsFlow(private val flow: Flow<List<MeasurementEntity>>) : Flow<List<Measurement>> {
    override suspend fun collect(collector: FlowCollector<List<Measurement>>) {
        // Each collect call starts a fresh collection of the source, and conversion happens per
        // emission, never in advance.
        flow.collect(MeasurementsCollector(collector))
    }
}
