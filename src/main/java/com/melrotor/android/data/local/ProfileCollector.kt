/*
 * Forwards a possibly missing profile downstream, converting only non-null entities.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.Profile
import kotlinx.coroutines.flow.FlowCollector

class ProfileCollector(private val collector: FlowCollector<Profile?>) :
    FlowCollector<ProfileEntity?> {
    override suspend fun emit(value: ProfileEntity?) {
        collector.emit(value?.toDomain())
    }
}
