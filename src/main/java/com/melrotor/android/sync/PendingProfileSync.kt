/*
 * Serializable profile snapshot that carries its units as stored text, along with a queued-at
 * string.
 */
package com.melrotor.android.sync

import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.UnitSystem
import kotlinx.serialization.Serializable

@Serializable
data class PendingProfileSync(
    val profile: Profile,
    val units: String,
    val queuedAt: String
) {
    /**
     * Resolves the units text through UnitSystem.fromStored and falls back to METRIC whenever that
     * returns null.
     */
    val unitSystem: UnitSystem
        get() = UnitSystem.fromStored(units) ?: UnitSystem.METRIC
}
