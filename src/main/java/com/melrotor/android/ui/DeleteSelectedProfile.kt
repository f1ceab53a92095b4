package com.melrotor.android.ui

import com.melrotor.android.domain.Profile
import com.melrotor.android.network.ApiResult

suspend fun MelroTorViewModel.deleteSelectedProfile(profile: Profile) {
    // Local data is removed only after the server confirms account deletion; a failure keeps
    // everything local.
    when (val result = container.deleteAccount(profile)) {
        is ApiResult.Success -> {
            container.profiles.deleteProfile(profile.id)
            // Any failed local delete throws and stops the remaining steps, so later stores keep
            // their data.
            if (!container.scanVision.deleteProfile(profile.id)) {
                error("local_vision_artifact_delete_failed")
            }
            if (!container.vault.deleteProfile(profile.id)) {
                error("local_vault_delete_failed")
            }
            if (!container.vault.deleteAllBackups()) {
                error("local_backup_delete_failed")
            }
            container.clientEncryption.deleteProfile(profile.id)
            container.clientEncryption.clearEnrollment()
            container.settings.clearAccountState()
            container.logger.clear()
            container.crashReporter.clear()
        }
        is ApiResult.Failure -> error("account_delete_${result.code}")
    }
}
