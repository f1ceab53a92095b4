/*
 * Converts every emitted profile entity list to domain profiles, keeping their order, and passes
 * the new list downstream.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.Profile
import kotlinx.coroutines.flow.FlowCollector

class ProfilesCollector(private val collector: FlowCollector<List<Profile>>) :
    FlowCollector<List<ProfileEntity>> {
    override suspend fun emit(value: List<ProfileEntity>) {
        collector.emit(value.map { it.toDomain() })
    }
}
