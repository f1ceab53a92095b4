/*
 * Maps each emitted list of scan entities to ScanRecord items with scanToDomain, keeping their
 * order, and forwards the mapped list downstream.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.ScanRecord
import kotlinx.coroutines.flow.FlowCollector

internal class ScansCollector(private val downstream: FlowCollector<List<ScanRecord>>) : FlowCollector<List<ScanEntity>> {
    override suspend fun emit(value: List<ScanEntity>) {
        downstream.emit(value.map { scanToDomain(it) })
    }
}
