package com.melrotor.android.ui

/**
 * Callable wrapper forwarding the flag to MelroTorViewModel.setOpenSavedScansInOutline.
 */
private class SetOpenSavedScansInOutlineRef(private val receiver: MelroTorViewModel) {
    operator fun invoke(enabled: Boolean) = receiver.setOpenSavedScansInOutline(enabled)
}
