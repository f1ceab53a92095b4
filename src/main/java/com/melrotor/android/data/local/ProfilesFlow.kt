/*
 * Presents the entity list flow as a flow of Profile lists: each collect subscribes to the source
 * and passes a ProfilesCollector that wraps the caller's collector.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.Profile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfilesFlow(private val source: Flow<List<ProfileEntity>>) : Flow<List<Profile>> {
    override suspend fun collect(collector: FlowCollector<List<Profile>>) {
        source.collect(ProfilesCollector(collector))
    }
}
