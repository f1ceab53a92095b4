/*
 * Converts each emitted vault photo entity list into domain photos, in the same order, and
 * forwards it downstream.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.VaultPhoto
import kotlinx.coroutines.flow.FlowCollector

class PhotosCollector(private val collector: FlowCollector<List<VaultPhoto>>) :
    FlowCollector<List<VaultPhotoEntity>> {
    override suspend fun emit(value: List<VaultPhotoEntity>) {
        collector.emit(value.map { it.toDomain() })
    }
}
