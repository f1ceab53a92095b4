/*
 * Sits between an entity source and a collector of domain measurement lists, converting each
 * incoming list before forwarding it.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.Measurement
import kotlinx.coroutines.flow.FlowCollector

class MeasurementsCollector(private val collector: FlowCollector<List<Measurement>>) :
    FlowCollector<List<MeasurementEntity>> {
    override suspend fun emit(value: List<MeasurementEntity>) {
        // Keeps order and size, so an empty list is forwarded as an empty list.
        collector.emit(value.map { it.toDomain() })
    }
}
