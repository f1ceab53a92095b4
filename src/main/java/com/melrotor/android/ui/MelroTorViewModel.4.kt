package com.melrotor.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melrotor.android.AppContainer
import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.vision.ScanVisionPreview
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MelroTorViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as MelroTorApplication).container
    val profiles: StateFlow<List<Profile>>
    val settings: StateFlow<AppSettings>
    val selectedProfileId: StateFlow<String?>
    val selectedProfile: StateFlow<Profile?>
    val measurements: StateFlow<List<Measurement>>
    val scans: StateFlow<List<ScanRecord>>
    val pendingScanWeight: StateFlow<ScanRecord?>
    val photos: StateFlow<List<VaultPhoto>>
    val timeline: StateFlow<List<TimelineEvent>>
    val personalCalibrationState: StateFlow<PersonalCalibrationLoadState>
    val action: MutableStateFlow<ActionState>


    fun diagnosticRegistrationJson(): String =
        container.diagnostics.registrationJson(settings.value.lastSyncState, settings.value.lastBackupState)


    fun recordWeight(weightKg: Double) = viewModelScope.launch {
        // The profile id is read once, so a selection change while this coroutine runs does not
        // redirect the write.
        val profileId = selectedProfileId.value ?: return@launch
        runProfileSaveAction {
            // A missing profile fails the action before anything is written.
            val profile = container.repository.profiles.value.firstOrNull { it.id == profileId }
                ?: return@runProfileSaveAction false
            if (!container.repository.recordWeight(profileId, weightKg)) {
                return@runProfileSaveAction false
            }
            val currentSettings = settings.value
            if (currentSettings.syncOptIn && currentSettings.cloudEnabled) {
                // The request is built from the profile snapshot read before the weight was
                // stored, so weight and timestamp are overwritten here. If syncRequest returns
                // null, the action reports failure even though the local weight is already saved.
                val request = syncRequest(profile)?.copy(
                    weightKg = weightKg,
                    timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
                ) ?: return@runProfileSaveAction false
                container.saveSyncRequest(request, CloudOperationKind.UPDATE)
            }
            true
        }
    }

    fun recordScanWeight(scanId: String, weightKg: Double) = viewModelScope.launch {
        val profileId = selectedProfileId.value ?: return@launch
        runProfileSaveAction {
            val profile = container.repository.profiles.value.firstOrNull { it.id == profileId }
                ?: return@runProfileSaveAction false
            // Unlike recordWeight, this passes updatePrevailing = false, so the weight is tied to
            // the scan by scanId rather than recorded as a plain weight entry.
            if (!container.repository.recordWeight(profileId, weightKg, scanId, updatePrevailing = false)) {
                return@runProfileSaveAction false
            }
            val currentSettings = settings.value
            if (currentSettings.syncOptIn && currentSettings.cloudEnabled) {
                // Same as recordWeight: a null request fails the action after the local write has
                // already succeeded.
                val request = syncRequest(profile)?.copy(
                    weightKg = weightKg,
                    timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
                ) ?: return@runProfileSaveAction false
                container.saveSyncRequest(request, CloudOperationKind.UPDATE)
            }
            true
        }
    }

    fun correctMeasurement(measurement: Measurement, correctedValueCm: Double, reason: String) = viewModelScope.launch {
        runCatching {
            container.repository.recordMeasurementCorrection(measurement, correctedValueCm, reason)
        }.onSuccess {
            action.value = ActionState.Success("Correction recorded with the prior value retained")
        }.onFailure {
            action.value = ActionState.Error(it.message ?: "The measurement could not be corrected")
        }
    }

    fun createProfile(name: String, heightCm: Double, weightKg: Double) = viewModelScope.launch {
        runProfileSaveAction {
            val calibration = container.windowCalibration
            // ruleVersion and personalCalibrationMode come from the same check, so a profile never
            // pairs the personal-anchor rule with mode NONE.
            val ruleVersion = if (calibration?.hasVerifiedRatioCorrection == true) {
                "immutable-v1-personal-anchor-v1"
            } else {
                "immutable-v1"
            }
            val profile = container.repository.createProfile(
                Profile(
                    id = UUID.randomUUID().toString(),
                    displayName = name,
                    heightCm = heightCm,
                    initialWeightKg = weightKg,
                    prevailingWeightKg = weightKg,
                    savedAt = Instant.now(),
                    calibrationVersion = calibration?.version ?: AppConfig.CALIBRATION_VERSION,
                    correctionRuleVersion = ruleVersion,
                    personalCalibrationMode = if (calibration?.hasVerifiedRatioCorrection == true) {
                        PersonalCalibrationMode.TAPE_ANCHORED
                    } else {
                        PersonalCalibrationMode.NONE
                    }
                )
            )
            // The new profile is selected before the consent and cloud steps, so a failure below
            // still leaves it created and selected.
            container.setSelectedProfile(profile.id)
            // At most one RAW_SCAN_RETENTION consent is recorded, because any existing record of
            // that purpose skips this block for later profiles.
            if (!container.repository.consent.value.any { it.purpose == ConsentPurpose.RAW_SCAN_RETENTION }) {
                // 16 random bytes encode to 22 URL-safe Base64 characters without padding.
                // getOrThrow makes an encryption failure fail the whole action.
                val (envelope, keyId) = container.encryptLocalSalt(Base64.getUrlEncoder().withoutPadding().encodeToString(Ed25519Signer.randomBytes(16))).getOrThrow()
                container.repository.recordConsent(
                    ConsentRecord(
                        id = UUID.randomUUID().toString(),
                        purpose = ConsentPurpose.RAW_SCAN_RETENTION,
                        version = "ephemeral-scan-purge-v1",
                        grantedAt = Instant.now(),
                        policyText = "Scan photos are processed during the active capture session and deleted unless retention is explicitly granted.",
                        encryptedPseudonymSalt = envelope,
                        pseudonymKeyId = keyId
                    )
                )
            }
            val currentSettings = settings.value
            if (currentSettings.syncOptIn && currentSettings.cloudEnabled) {
                // rollbackOnFailure = false keeps the local profile even if queuing the cloud
                // create fails.
                persistQueuedCloudProfile(
                    profile.id,
                    CloudOperationKind.CREATE,
                    rollbackOnFailure = false
                )
            } else {
                true
            }
        }
    }

    fun deleteSelectedProfile() = viewModelScope.launch {
        val profile = selectedProfile.value ?: return@launch
        runAction("Account and profile data deleted") {
            // Unlike create and update, the delete request depends only on syncOptIn, not
            // cloudEnabled. It is built from the captured profile, so it does not need the
            // repository after the local delete.
            if (settings.value.syncOptIn) {
                container.saveSyncRequest(
                    VaultSyncRequest(
                        operationId = UUID.randomUUID().toString(),
                        profile = profile.toDto(),
                        originalProfileId = profile.id,
                        deleted = true
                    ),
                    CloudOperationKind.DELETE
                )
            }
            container.repository.deleteProfile(profile.id)
            container.revokeCloudLinkState()
            val profiles = container.repository.profiles.value
            // The most recently saved remaining profile is selected, or null when none are left.
            container.setSelectedProfile(profiles.maxByOrNull { it.savedAt }?.id)
        }
    }

    fun deleteCalibrationTapeComparison(measurementName: String) = viewModelScope.launch {
        val profile = selectedProfile.value ?: return@launch
        runAction("Tape comparison removed. Scan estimates were not changed.") {
            container.repository.deleteCalibrationTapeComparison(profile.id, measurementName)
        }
    }

    fun photoAvailable(photo: VaultPhoto): Boolean = container.vault.photoExists(photo.encryptedRelativePath)
    suspend fun readPhoto(photo: VaultPhoto): ByteArray = withContext(Dispatchers.IO) { container.vault.decryptPhoto(photo.encryptedRelativePath) }

    suspend fun readSavedOutline(scan: ScanRecord, angle: ScanAngle): ByteArray? = withContext(Dispatchers.IO) {
        val profileId = selectedProfileId.value ?: return@withContext null
        // An outline is returned only for a scan of the selected profile and an angle that scan
        // captured. Otherwise the result is null rather than an error.
        if (scan.profileId != profileId || angle !in scan.capturedAngles) return@withContext null
        container.scanVision.existingOutline(profileId, scan.id, angle)
    }

    suspend fun loadBaselineVisionPreview(scan: ScanRecord): ScanVisionPreview = loadVisionPreview(scan, useBaseline = true, ScanAngle.FRONT)

    suspend fun loadProgressVisionComparison(fromScan: ScanRecord, toScan: ScanRecord): ScanVisionPreview =
        loadVisionPreview(toScan, useBaseline = false, ScanAngle.FRONT, fromScan)

    suspend fun loadProgressOverlay(
        photoScan: ScanRecord,
        outlineScan: ScanRecord,
        angle: ScanAngle
    ): ScanVisionPreview = withContext(Dispatchers.IO) {
        val profile = selectedProfile.value
        if (profile == null) return@withContext ScanVisionPreview.unavailable("Choose a profile to view an overlay comparison.", angle = angle)

        val selection = ProgressStudioOverlayComparison.select(
            profile.id, scans.value, photos.value, photoScan.id, outlineScan.id, angle
        )
        if (!selection.ready) {
            return@withContext ScanVisionPreview.unavailable(
                selection.error ?: "The selected overlay comparison is unavailable.",
                photoScan.id,
                angle
            )
        }
        // A ready selection is expected to carry both photo and outlineSource. If either is null,
        // requireNotNull throws IllegalArgumentException.
        val normalizedPhoto = requireNotNull(selection.photo)
        val outlineSource = requireNotNull(selection.outlineSource)
        // Both photos are decrypted on the IO dispatcher before being passed to the overlay.
        container.scanVision.overlay(
            profileId = profile.id,
            normalizedScanId = photoScan.id,
            normalizedImageBytes = container.vault.decryptPhoto(normalizedPhoto.encryptedRelativePath),
            outlineScanId = outlineScan.id,
            outlineImageBytes = container.vault.decryptPhoto(outlineSource.encryptedRelativePath),
            angle = angle,
            note = "The selected ${angle.label.lowercase()} outline is aligned over the " +
                "independently selected ${angle.label.lowercase()} photo."
        )
    }

    /**
     * Only the 50 most recent log lines are returned.
     */
    fun recentLogs(): List<String> = container.logger.recent(50)

    fun newCaptureFile(sessionId: String, angle: ScanAngle): File = container.scanSessionStore.file(sessionId, angle)

    fun discardCaptureSession(sessionId: String) {
        container.scanSessionStore.discard(sessionId)
    }

}
