/*
 * Presents a photo entity flow as a domain photo flow by routing every collection through
 * PhotosCollector.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.VaultPhoto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PhotosFlow(private val flow: Flow<List<VaultPhotoEntity>>) : Flow<List<VaultPhoto>> {
    override suspend fun collect(collector: FlowCollector<List<VaultPhoto>>) {
        // Suspends until the source completes; exceptions from the source or the downstream
        // collector propagate out of collect.
        flow.collect(PhotosCollector(collector))
    }
}
