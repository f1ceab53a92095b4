package com.melrotor.android.ui

/**
 * Callable wrapper for MelroTorViewModel.deleteSelectedProfile; it takes no arguments, so the
 * view model picks the profile.
 */
private class DeleteSelectedProfileRef(private val receiver: MelroTorViewModel) {
    operator fun invoke() = receiver.deleteSelectedProfile()
}
