package com.melrotor.android.data.local

import com.melrotor.android.domain.TimelineEvent
import kotlinx.coroutines.flow.FlowCollector

internal class TimelineCollector(private val downstream: FlowCollector<List<TimelineEvent>>) : FlowCollector<List<TimelineEntity>> {
    override suspend fun emit(value: List<TimelineEntity>) {
        // One downstream list per upstream list, same order, empty lists passed through.
        downstream.emit(value.map { it.toDomain() })
    }
}
