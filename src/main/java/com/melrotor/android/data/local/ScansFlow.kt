/*
 * Presents scan entities as a flow of ScanRecord lists: every collect starts a fresh collection of
 * the source through a ScansCollector that wraps the caller's collector.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.ScanRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ScansFlow(private val source: Flow<List<ScanEntity>>) : Flow<List<ScanRecord>> {
    override suspend fun collect(collector: FlowCollector<List<ScanRecord>>) {
        source.collect(ScansCollector(collector))
    }
}
