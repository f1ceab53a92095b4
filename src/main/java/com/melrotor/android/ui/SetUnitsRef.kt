package com.melrotor.android.ui

/**
 * Callable wrapper passing the raw units string to MelroTorViewModel.setUnits without parsing.
 */
private class SetUnitsRef(private val receiver: MelroTorViewModel) {
    operator fun invoke(value: String) = receiver.setUnits(value)
}
