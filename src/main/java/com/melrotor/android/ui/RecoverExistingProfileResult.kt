package com.melrotor.android.ui

import com.melrotor.android.sync.ProfileRecoveryResult
import kotlinx.coroutines.CoroutineScope

private class RecoverExistingProfileResult(
    private val viewModel: MelroTorViewModel,
    private val deviceId: String
) {
    /**
     * Surrounding whitespace is trimmed from the device ID before recovery is attempted.
     */
    suspend operator fun invoke(scope: CoroutineScope): ProfileRecoveryResult =
        viewModel.container.recoverExistingProfile(deviceId.trim())
}
