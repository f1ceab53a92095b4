package com.melrotor.android.ui

/**
 * Callable wrapper for MelroTorViewModel.runBackup; it takes no arguments and forwards the result
 * unchanged.
 */
private class RunBackupRef(private val receiver: MelroTorViewModel) {
    operator fun invoke() = receiver.runBackup()
}
