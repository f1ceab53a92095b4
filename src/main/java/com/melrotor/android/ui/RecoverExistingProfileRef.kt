package com.melrotor.android.ui

/**
 * Callable wrapper passing the profile name to MelroTorViewModel.recoverExistingProfile.
 */
private class RecoverExistingProfileRef(private val receiver: MelroTorViewModel) {
    operator fun invoke(name: String) = receiver.recoverExistingProfile(name)
}
