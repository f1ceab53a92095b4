package com.melrotor.android.ui

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melrotor.android.AppContainer
import com.melrotor.android.data.local.MeasurementRecord
import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.ScanStatus
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.TimelineKind
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.scan.calibration.DiagnosticEventInput
import com.melrotor.android.scan.calibration.PersonalCalibrationStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MelroTorViewModel(
    application: Application,
    private val container: AppContainer
) : AndroidViewModel(application) {
    private val personalCalibrationStore = PersonalCalibrationStore(application)
    /**
     * The flows start eagerly with empty defaults, so readers see a value before the first
     * emission.
     */
    val profiles: StateFlow<List<Profile>> = container.profiles.observeProfiles()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val settings: StateFlow<AppSettings> = container.settings.flow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    val measurements: StateFlow<List<Measurement>> = container.dao.observeLatestMeasurements()
        .map { records -> records.map(MeasurementRecord::toDomain) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val action: MutableStateFlow<ActionState> = MutableStateFlow(ActionState())

    fun completeScan(
        scanId: String,
        captured: Map<ScanAngle, File>,
        scanGeometry: Map<ScanAngle, JSONObject>
    ) {
        // A completion that arrives while another is still working is ignored, so one scan is not
        // written twice.
        if (action.value.working) return
        viewModelScope.launch {
            // With no selected profile the coroutine ends quietly, and the action state is left as
            // it was.
            val profile = selectedProfile.value ?: return@launch
            // Every ScanAngle must be captured. A missing view stops here, before any diagnostic,
            // geometry or vault write.
            if (captured.keys != ScanAngle.entries.toSet()) {
                action.value = ActionState(
                    message = "Capture front, left, back, and right views.",
                    errorCode = "scan_incomplete"
                )
                return@launch
            }
            action.value = ActionState(
                working = true,
                message = "Verifying and preserving all four original photos automatically…"
            )
            // The record starts with no captured angles, and later copies fill them in once the
            // photos are verified.
            val scan = ScanRecord(
                scanId,
                profile.id,
                status = ScanStatus.PROCESSING,
                capturedAngles = emptySet()
            )
            container.recordNormalScanDiagnostic(
                scan,
                DiagnosticEventInput(
                    "SCAN_CAPTURE_STARTED",
                    "SCAN_CAPTURE",
                    stage = "capture_validation",
                    normalizedStatus = "PROCESSING",
                    metadata = mapOf("requiredViewCount" to ScanAngle.entries.size)
                )
            )
            // This is null when the profile has no stored calibration or the calibration has no
            // "deviceCamera" object.
            val deviceCamera = personalCalibrationStore.load(profile.id)
                ?.optJSONObject("deviceCamera")
            container.recordNormalScanGeometry(scan, deviceCamera, scanGeometry)
            writeScanOperationStatus("validating-captures", scanId, captured.size, 0)
            val encryptedPhotos = mutableListOf<VaultPhoto>()
            // Set once every original is confirmed in the vault; from then on sync is always resumed.
            var originalsVerified = false
            try {
                val originalBytes = withContext(Dispatchers.IO) {
                    readSourceBytes(captured)
                }
                writeScanOperationStatus("encrypting-originals", scanId, originalBytes.size, 0)
                // The steps for each angle run in this order: encrypt and verify, add to the list,
                // then report progress. A failure partway through leaves the list short, so the
                // catch treats the originals as not preserved.
                ScanAngle.entries.forEach { angle ->
                    container.recordNormalScanDiagnostic(
                        scan,
                        DiagnosticEventInput(
                            "PHOTO_CAPTURED",
                            "SCAN_CAPTURE",
                            stage = "capture",
                            normalizedStatus = "CAPTURED",
                            angle = angle.name,
                            metadata = mapOf("bytes" to originalBytes.getValue(angle).size)
                        )
                    )
                    val photo = encryptAndVerifyPhoto(
                        profileId = profile.id,
                        scanId = scanId,
                        angle = angle,
                        plaintext = originalBytes.getValue(angle)
                    )
                    encryptedPhotos.add(photo)
                    container.recordNormalScanDiagnostic(
                        scan,
                        DiagnosticEventInput(
                            "PHOTO_PERSISTED",
                            "PHOTO_PERSISTENCE",
                            stage = "vault",
                            normalizedStatus = "PERSISTED",
                            angle = angle.name,
                            metadata = mapOf("assetId" to photo.id)
                        )
                    )
                    writeScanOperationStatus(
                        "encrypting-originals",
                        scanId,
                        originalBytes.size,
                        encryptedPhotos.size
                    )
                }
                // The count and angle-set checks guard against a duplicate or missing angle before
                // the vault files are checked.
                if (encryptedPhotos.size != ScanAngle.entries.size) {
                    throw IllegalStateException("vault_photo_count_failed")
                }
                if (encryptedPhotos.map { it.angle }.toSet() != ScanAngle.entries.toSet()) {
                    throw IllegalStateException("vault_angle_set_failed")
                }
                // Each encrypted file must exist before originalsVerified is set. The catch and
                // finally blocks depend on this flag.
                encryptedPhotos.forEach { photo ->
                    if (!container.vault.photoExists(photo.encryptedRelativePath)) {
                        throw IllegalStateException("original_photo_verification_failed")
                    }
                }
                // From here on, the finally block schedules sync even if measurement later throws.
                originalsVerified = true
                // Old rows for the angle are deleted before saving, so reusing a scanId leaves one
                // row per angle.
                encryptedPhotos.forEach { photo ->
                    container.dao.deletePhotoRowsForAngle(scanId, photo.angle.name)
                    container.profiles.savePhoto(photo)
                }
                // Only index rows whose encrypted file is really present count, one per angle.
                val indexedPhotos = container.dao.photoRowsForScan(scanId)
                    .filter { container.vault.photoExists(it.encryptedRelativePath) }
                    .distinctBy { it.angle }
                // Rows are counted only after filtering on vault presence, so an index row with no
                // file makes this fail.
                if (indexedPhotos.size != ScanAngle.entries.size) {
                    throw IllegalStateException("photo_index_verification_failed")
                }
                if (indexedPhotos.map { it.angle }.toSet() != ScanAngle.entries.map { it.name }.toSet()) {
                    throw IllegalStateException("photo_index_angle_set_failed")
                }
                container.recordNormalScanDiagnostic(
                    scan.copy(capturedAngles = ScanAngle.entries.toSet()),
                    DiagnosticEventInput(
                        "PHOTO_INDEX_COMPLETED",
                        "PHOTO_PERSISTENCE",
                        stage = "index",
                        normalizedStatus = "PERSISTED",
                        metadata = mapOf("photoCount" to indexedPhotos.size)
                    )
                )
                writeScanOperationStatus(
                    "processing-measurements",
                    scanId,
                    originalBytes.size,
                    encryptedPhotos.size
                )
                // Pose analysis reads the captured source files, so this must stay ahead of
                // cleanupCapturedFiles.
                val frames = captured.map { (angle, file) ->
                    container.poseAnalyzer.analyze(angle, Uri.fromFile(file))
                }
                val estimate = container.measurementEngine.estimate(
                    profile.id,
                    scanId,
                    profile.heightCm,
                    frames
                )
                container.profiles.saveMeasurements(estimate.measurements)
                // The threshold is inclusive. An overall confidence of 0.72 gives READY, and 0.71
                // gives NEEDS_REVIEW.
                val status = if (estimate.confidence.overall >= 0.72) {
                    ScanStatus.READY
                } else {
                    ScanStatus.NEEDS_REVIEW
                }
                container.recordNormalScanDiagnostic(
                    scan.copy(
                        status = status,
                        capturedAngles = ScanAngle.entries.toSet(),
                        confidence = estimate.confidence,
                        synced = false,
                        syncedAt = null,
                        syncRequested = true
                    ),
                    DiagnosticEventInput(
                        "ANALYSIS_COMPLETED",
                        "MEASUREMENT_ENGINE",
                        severity = if (status == ScanStatus.READY) "INFO" else "WARNING",
                        stage = "measurement",
                        normalizedStatus = status.name,
                        reason = estimate.warnings.firstOrNull(),
                        metadata = mapOf(
                            "overallConfidence" to estimate.confidence.overall,
                            "limitations" to estimate.confidence.limitations,
                            "warnings" to estimate.warnings,
                            "measurementCount" to estimate.measurements.size
                        )
                    )
                )
                container.profiles.addTimeline(
                    TimelineEvent(
                        profileId = profile.id,
                        kind = TimelineKind.SCAN,
                        title = "Four-view scan processed",
                        body = "All four original photos were verified before the scan was completed."
                    )
                )
                // Source files are removed only after analysis has used them and the encrypted
                // originals are indexed.
                cleanupCapturedFiles(captured)
                writeScanOperationStatus("complete", scanId, originalBytes.size, encryptedPhotos.size)
                action.value = ActionState(
                    working = false,
                    message = "Scan saved. All four original photos are available, and synchronization is continuing automatically."
                )
                // The angle-set check above guarantees a FRONT photo, so first cannot throw here.
                val uploadPhoto = encryptedPhotos.first { it.angle == ScanAngle.FRONT }
                // This runs on the application scope, so the upload continues after this ViewModel
                // is cleared.
                container.applicationScope.launch {
                    uploadFrontPhoto(uploadPhoto, profile, scanId)
                }
            } catch (error: Exception) {
                val code = scanErrorCode(error)
                // Vault presence is checked again here, so a file lost after verification counts
                // as not preserved.
                val savedAllPreviously = originalsVerified &&
                    encryptedPhotos.size == ScanAngle.entries.size &&
                    encryptedPhotos.all { container.vault.photoExists(it.encryptedRelativePath) }
                Log.e("MelroTorScan", "scan_save_failed code=$code scanId=$scanId", error)
                container.logger.event("error", "scan", code, error.javaClass.simpleName)
                // captured.size is used because originalBytes may never have been read when the
                // failure happened.
                writeScanOperationStatus("failed", scanId, captured.size, encryptedPhotos.size, code)
                // The photo rows are written again because the failure may have come between a row
                // delete and its save, which would leave an angle unindexed.
                if (savedAllPreviously) {
                    encryptedPhotos.forEach { photo ->
                        try {
                            container.dao.deletePhotoRowsForAngle(scanId, photo.angle.name)
                            container.profiles.savePhoto(photo)
                        } catch (recoveryError: Exception) {
                            Log.e(
                                "MelroTorScan",
                                "scan_photo_row_recovery_failed angle=${photo.angle.name}",
                                recoveryError
                            )
                        }
                    }
                    container.recordNormalScanDiagnostic(
                        scan.copy(
                            status = ScanStatus.NEEDS_REVIEW,
                            capturedAngles = encryptedPhotos.map { it.angle }.toSet(),
                            errorCode = code
                        ),
                        DiagnosticEventInput(
                            "ANALYSIS_FAILED",
                            "MEASUREMENT_ENGINE",
                            severity = "FAILURE",
                            stage = "measurement",
                            normalizedStatus = "NEEDS_REVIEW",
                            reason = code,
                            exceptionClass = error.javaClass.simpleName,
                            metadata = mapOf("preservedPhotoCount" to encryptedPhotos.size)
                        )
                    )
                    // Captured files are deleted only when all originals are preserved. On the
                    // other branch they are kept.
                    cleanupCapturedFiles(captured)
                    container.profiles.addTimeline(
                        TimelineEvent(
                            profileId = profile.id,
                            kind = TimelineKind.SCAN,
                            title = "Scan photos saved",
                            body = "All four original photos are safe. Measurement processing needs review."
                        )
                    )
                    action.value = ActionState(
                        working = false,
                        message = "All four original photos were saved. Measurement processing needs review.",
                        errorCode = code
                    )
                } else {
                    // A failure before full preservation marks the scan FAILED. capturedAngles
                    // lists only the angles encrypted so far.
                    container.recordNormalScanDiagnostic(
                        scan.copy(
                            status = ScanStatus.FAILED,
                            capturedAngles = encryptedPhotos.map { it.angle }.toSet(),
                            errorCode = code
                        ),
                        DiagnosticEventInput(
                            "SCAN_FAILED",
                            "PHOTO_PERSISTENCE",
                            severity = "FAILURE",
                            stage = "capture_or_vault",
                            normalizedStatus = "FAILED",
                            reason = code,
                            exceptionClass = error.javaClass.simpleName,
                            metadata = mapOf("preservedPhotoCount" to encryptedPhotos.size)
                        )
                    )
                    action.value = ActionState(
                        working = false,
                        errorCode = code,
                        message = "MelroTor could not safely preserve all four original photos. The scan was not completed."
                    )
                }
            } finally {
                // This runs after success and after failure alike. Sync and refresh happen only
                // once all originals were verified.
                if (originalsVerified) {
                    container.settings.setSyncState("Uploading scan photos")
                    container.syncScheduler.runSoon()
                    // The refresh is launched on the application scope so it is not cancelled with
                    // the ViewModel.
                    container.applicationScope.launch {
                        refreshAfterScan(profile)
                    }
                }
            }
        }
    }

}
