package com.melrotor.android.ui

/**
 * Callable wrapper passing the text to MelroTorViewModel.showMessage unchanged.
 */
private class ShowMessageRef(private val receiver: MelroTorViewModel) {
    operator fun invoke(text: String) = receiver.showMessage(text)
}
