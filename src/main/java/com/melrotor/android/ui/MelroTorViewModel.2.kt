package com.melrotor.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melrotor.android.MelroTorApplication
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanHistoryRules
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.security.VaultWriteException
import com.melrotor.android.vision.ScanVisionPreview
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MelroTorViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as MelroTorApplication).container
    private val action = MutableStateFlow(ActionState())

    /**
     * Runs on the IO dispatcher because the photos are decrypted here.
     */
    private suspend fun loadVisionPreview(
        scan: ScanRecord,
        useBaseline: Boolean,
        angle: ScanAngle,
        explicitComparison: ScanRecord? = null
    ): ScanVisionPreview = withContext(Dispatchers.IO) {
        // Without a selected profile, no photo is looked up or decrypted.
        val activeProfile = selectedProfile.value ?: return@withContext ScanVisionPreview.unavailable("Choose a profile to view visual progress.", vectorAngle = angle)
        if (scan.profileId != activeProfile.id) {
            return@withContext ScanVisionPreview.unavailable("The selected scan does not belong to the active profile.", scan.id, angle)
        }

        val completedScans = ScanHistoryRules.completed(scans.value)
        val currentScanIsCompleted = completedScans.any { it.id == scan.id }
        // An explicit comparison wins when it is a completed scan; otherwise fall back to the latest other completed scan.
        val baseline = if (currentScanIsCompleted) {
            explicitComparison
                ?.takeIf { comparison ->
                    completedScans.isNotEmpty() && completedScans.any { candidate -> candidate.id == comparison.id }
                }
                ?: if (useBaseline) completedScans.lastOrNull { candidate -> candidate.id != scan.id } else null
        } else {
            // A scan that is not yet completed never gets a comparison, even when an explicit one
            // is passed.
            null
        }

        val photoSelection = ProgressStudioPhotoPairing.select(
            photos = photos.value,
            profileId = activeProfile.id,
            currentScanId = scan.id,
            comparisonScanId = baseline?.id,
            angle = angle
        ) ?: return@withContext ScanVisionPreview.unavailable("The saved ${angle.label.lowercase()} photo is not available on this device.", scan.id, angle)

        val currentPhoto = container.vault.decryptPhoto(photoSelection.current.encryptedRelativePath)
        val baselinePhoto = photoSelection.comparison?.let { photo ->
            container.vault.decryptPhoto(photo.encryptedRelativePath)
        }
        val status = when {
            // This case is checked first so a missing matching photo overrides the explicit and
            // starting-scan messages.
            baseline != null && photoSelection.comparison == null -> "Matching ${angle.label.lowercase()} view unavailable. The current ${angle.label.lowercase()} view is shown without an overlay."
            explicitComparison != null -> "Selected ${angle.label.lowercase()} scans, each with its own same-record outline."
            useBaseline -> "Starting and current ${angle.label.lowercase()} scans, each with its own same-record outline."
            else -> "Current ${angle.label.lowercase()} scan with the outline generated from that same saved photo."
        }
        container.scanVision.preview(
            activeProfile.id,
            scan.id,
            angle,
            currentPhoto,
            baseline?.id?.takeIf { photoSelection.comparison != null },
            baselinePhoto,
            status
        )
    }

    private suspend fun runAction(success: String, operation: suspend () -> Unit) {
        // Any earlier message is replaced while the operation runs.
        action.value = ActionState(running = true)
        runCatching { operation() }
            .onSuccess { action.value = ActionState(message = success) }
            .onFailure { error ->
                container.logger.event("error", "ui", "action_failed", error.message ?: error::class.java.simpleName)
                // The raw error text goes only to the log. The user sees fixed text with a stable
                // code.
                action.value = ActionState(message = "That change could not be saved.", code = "action_failed")
            }
    }

    private suspend fun runProfileSaveAction(operation: suspend () -> Boolean) {
        action.value = ActionState(running = true)
        runCatching { operation() }
            .onSuccess { synced ->
                val message = if (synced) "Profile saved and synced" else "Profile saved \u2014 sync pending"
                action.value = ActionState(message = message)
            }
            .onFailure { error ->
                container.logger.event("error", "ui", "profile_save_failed", error.message ?: error::class.java.simpleName)
                action.value = ActionState(
                    message = "That profile change could not be saved.",
                    code = "profile_save_failed"
                )
            }
    }

    /**
     * Turns an error message into a code of lowercase letters, digits and underscores, at most 96
     * characters. For example, "Disk full: vault!" becomes "disk_full_vault". A null message, or
     * one with nothing left after cleaning, falls back to "scan_processing_failed".
     */
    private fun scanErrorCode(error: Exception): String {
        // Vault write failures keep their own code instead of one derived from the message.
        if (error is VaultWriteException) return error.code
        return error.message
            ?.lowercase()
            ?.replace(Regex("[^a-z0-9_]+"), "_")
            ?.trim('_')
            ?.takeIf { candidate -> candidate.isNotBlank() }
            ?.take(96)
            ?: "scan_processing_failed"
    }

    private fun writeScanOperationStatus(
        phase: String,
        scanId: String,
        sourceFiles: Int,
        verifiedVaultFiles: Int,
        errorCode: String? = null
    ) {
        // Without external storage, no status is written and no error is raised.
        val directory = getApplication<MelroTorApplication>().getExternalFilesDir(null) ?: return
        // The file name is fixed and the file is overwritten on every call, so it only ever
        // describes the latest scan operation.
        val file = File(directory, "melrotor-last-scan.status")
        val lines = buildString {
            append("phase=")
            append(phase)
            append('\n')
            append("scanId=")
            append(scanId)
            append('\n')
            append("sourceFiles=")
            append(sourceFiles)
            append('\n')
            append("verifiedVaultFiles=")
            append(verifiedVaultFiles)
            append('\n')
            if (errorCode != null) {
                append("errorCode=")
                append(errorCode)
                append('\n')
            }
        }

        // Best effort: a failed status write is ignored.
        runCatching { file.writeText(lines) }
    }

    fun clearAction() { action.value = ActionState() }

    fun acknowledgeFirstScanPrivacy() = viewModelScope.launch {
        container.settings.acknowledgeFirstScanPrivacy()
    }

    fun acknowledgeScan(scan: ScanRecord) = viewModelScope.launch {
        // A copy is saved with the flag set, so the passed record is left as it is.
        container.profiles.saveScan(scan.copy(acknowledged = true))
    }

    fun biometricCapability() = container.biometricGate.capability()
}

data class ActionState(val running: Boolean = false, val message: String? = null, val code: String? = null)
data class ProgressVisionState(
    val loadingScanId: String? = null,
    val preview: ScanVisionPreview? = null,
    val comparisonOptions: List<ScanComparisonOption> = emptyList(),
    val comparisonRecordId: String? = null
)
data class FoodVisionState(
    val scanning: Boolean = false,
    val reading: FoodPhotoReading? = null,
    val unavailableMessage: String? = null
)
