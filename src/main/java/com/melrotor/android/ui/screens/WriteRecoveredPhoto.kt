/*
 * Decrypts a recovered capture's stored photo through the vault and writes the plaintext bytes to
 * the given temporary file, replacing any previous content.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.MelroTorApplication
import com.melrotor.android.PendingCalibrationCaptureRecovery
import java.io.File

internal suspend fun writeRecoveredPhoto(
    temporary: File,
    application: MelroTorApplication,
    recovery: PendingCalibrationCaptureRecovery,
) {
    val plaintext = application.container.vault.decryptPhoto(recovery.photo.encryptedRelativePath)
    temporary.writeBytes(plaintext)
}
