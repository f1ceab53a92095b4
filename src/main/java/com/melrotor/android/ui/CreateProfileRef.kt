package com.melrotor.android.ui

/**
 * Callable wrapper passing name, home and sub to MelroTorViewModel.createProfile unchanged.
 */
private class CreateProfileRef(private val receiver: MelroTorViewModel) {
    operator fun invoke(name: String, home: Double, sub: Double) = receiver.createProfile(name, home, sub)
}
