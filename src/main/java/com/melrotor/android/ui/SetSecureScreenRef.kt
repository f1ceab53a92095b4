package com.melrotor.android.ui

/**
 * Callable wrapper forwarding the secure-screen flag to MelroTorViewModel.setSecureScreen.
 */
private class SetSecureScreenRef(private val receiver: MelroTorViewModel) {
    operator fun invoke(enabled: Boolean) = receiver.setSecureScreen(enabled)
}
