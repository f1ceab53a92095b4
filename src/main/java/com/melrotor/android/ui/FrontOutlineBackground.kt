package com.melrotor.android.ui

import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.VaultPhoto

internal suspend fun MelroTorViewModel.generateFrontOutlineBackground(
    frontPhoto: VaultPhoto,
    profile: Profile,
    scanId: String
) {
    // Any failure is logged as a warning and swallowed, so the caller carries on. A null message
    // logs the class name instead.
    runCatching {
        val bytes = container.vault.decryptPhoto(frontPhoto.encryptedRelativePath)
        container.scanVision.generateFront(profile.id, scanId, bytes)
    }.onFailure { exception ->
        container.logger.event("warn", "vision", "front_outline_background_failed", exception.message ?: exception::class.java.simpleName)
    }
}
