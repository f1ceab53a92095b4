/*
 * Presents timeline entities as TimelineEvent lists: every collect subscribes to the source again
 * and routes each emission through a TimelineCollector, so the mapping runs once per emitted list.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.TimelineEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TimelineFlow(private val source: Flow<List<TimelineEntity>>) : Flow<List<TimelineEvent>> {
    override suspend fun collect(collector: FlowCollector<List<TimelineEvent>>) {
        source.collect(TimelineCollector(collector))
    }
}
