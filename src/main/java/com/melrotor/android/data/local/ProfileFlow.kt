/*
 * Wraps a nullable profile entity flow so collectors receive domain profiles, with null passed
 * through by ProfileCollector.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.Profile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileFlow(private val flow: Flow<ProfileEntity?>) : Flow<Profile?> {
    override suspend fun collect(collector: FlowCollector<Profile?>) {
        flow.collect(ProfileCollector(collector))
    }
}
