/*
 * Pipes the given profile's photo flow into this collector; a null profileId emits one empty list
 * and then returns.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.VaultPhoto
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<List<VaultPhoto>>.emitPhotos(
    viewModel: MelroTorViewModel,
    profileId: String?
) {
    // Suspends until the profile's photo flow completes.
    emitAll(
        profileId?.let { viewModel.container.profiles.photos(it) }
            ?: flowOf(emptyList())
    )
}
