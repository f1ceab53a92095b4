package com.melrotor.android.ui

/**
 * Callable wrapper forwarding the flag to MelroTorViewModel.setHideProgressNumbers.
 */
private class SetHideProgressNumbersRef(private val receiver: MelroTorViewModel) {
    operator fun invoke(enabled: Boolean) = receiver.setHideProgressNumbers(enabled)
}
