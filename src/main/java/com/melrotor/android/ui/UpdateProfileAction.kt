/*
 * Wraps profile updates as a two-argument function value. It forwards the profile, together with
 * the chosen unit system, to the view model.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.UnitSystem

private class UpdateProfileAction(private val viewModel: MelroTorViewModel) : Function2<Profile, UnitSystem, Unit> {
    override fun invoke(profile: Profile, unitSystem: UnitSystem) {
        viewModel.updateProfile(profile, unitSystem)
    }
}
