/*
 * Turns the profile repository and settings flows into state for the screens, and runs each user
 * action as a coroutine that reports through the shared action state. The selected profile id
 * comes from settings or falls back to the first stored profile. The measurement, scan, photo and
 * timeline flows restart each time that id changes. Scan completion runs as one ordered pipeline:
 * read the captured files, encrypt each photo and read it back to check it, index the photos,
 * estimate measurements, then clean up and sync. Vision previews pick scans and photos from the
 * current flow values, decrypt them, and hand the bytes to the scan vision service.
 */
package com.melrotor.android.ui

import android.app.Application
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melrotor.android.AppContainer
import com.melrotor.android.MelroTorApplication
import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.data.settings.unitSystem
import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.MeasurementSource
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ProfileRules
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanHistoryRules
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.ScanStatus
import com.melrotor.android.domain.ScanWeightRules
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.TimelineKind
import com.melrotor.android.domain.UnitFormatters
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.network.ApiResult
import com.melrotor.android.scan.calibration.DiagnosticEventInput
import com.melrotor.android.scan.calibration.PersonalCalibrationStore
import com.melrotor.android.security.VaultWriteException
import com.melrotor.android.sync.ProfileRecoveryResult
import com.melrotor.android.vision.ScanVisionPreview
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Creates every shared service through the application's container and keeps one ActionState flow
 * for all actions. Most public methods launch on viewModelScope and read the current `.value` of
 * the derived flows, so their result depends on whether those flows have been collected yet.
 * Coroutines that must keep running after a scan finishes, such as background outline generation
 * and the final profile sync, are launched on container.applicationScope instead of
 * viewModelScope.
 */
class MelroTorViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast fails unless the app's Application class is MelroTorApplication.
     */
    val container: AppContainer = (application as MelroTorApplication).container
    /**
     * Per-device store for personal calibration, keyed by profile id. Loads, tape comparisons and
     * the deviceCamera lookup in completeScan all go through it.
     */
    internal val personalCalibrationStore = PersonalCalibrationStore(application)
    /**
     * A counter that only exists to trigger a reload. Its value is never read. MutableStateFlow
     * drops a value equal to the current one, so each refresh has to add 1 to force a new
     * emission.
     */
    private val personalCalibrationRefresh = MutableStateFlow(0L)

    /**
     * Each flow stays active for 5 seconds after its last collector leaves and then stops its
     * upstream. Until something collects it, `.value` holds the start value given here, such as an
     * empty list.
     */
    val profiles: StateFlow<List<Profile>> = container.profiles.profiles()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val settings: StateFlow<AppSettings> = container.settings.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), container.settings.defaultSettings)

    /**
     * Uses the stored id when one is set, even if that id matches no row. The first profile is
     * used only when the stored id is null. For example, with stored null and rows [a, b] this
     * gives a. With stored x and rows [a] it gives x until the init block rewrites the setting.
     */
    val selectedProfileId: StateFlow<String?> = combine(profiles, settings) { profileRows, currentSettings ->
        currentSettings.selectedProfileId ?: profileRows.firstOrNull()?.id
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Null whenever the chosen id matches no loaded row. That includes the period before the
     * profile list has loaded.
     */
    val selectedProfile: StateFlow<Profile?> = combine(profiles, selectedProfileId) { rows, id ->
        rows.firstOrNull { it.id == id }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * transformLatest cancels collection of the previous profile's measurements when the id
     * changes, so rows from two profiles never mix. A null id gives one empty list.
     */
    val measurements: StateFlow<List<Measurement>> = selectedProfileId.transformLatest { id ->
        if (id == null) emit(emptyList()) else emitAll(container.profiles.measurements(id))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val scans: StateFlow<List<ScanRecord>> = selectedProfileId.transformLatest { id ->
        if (id == null) emit(emptyList()) else emitAll(container.profiles.scans(id))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The latest completed scan still waiting for its weight prompt, or null when no profile is
     * selected.
     */
    val pendingScanWeight: StateFlow<ScanRecord?> = combine(scans, selectedProfile) { rows, profile ->
        if (profile == null) null else ScanWeightRules.latestPending(profile.id, rows)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Photo metadata rows for the selected profile. The encrypted bytes stay in the vault and are
     * decrypted only on demand.
     */
    val photos: StateFlow<List<VaultPhoto>> = selectedProfileId.transformLatest { id ->
        if (id == null) emit(emptyList()) else emitAll(container.profiles.photos(id))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Timeline events for the selected profile, switched the same way as measurements.
     */
    val timeline: StateFlow<List<TimelineEvent>> = selectedProfileId.transformLatest { id ->
        if (id == null) emit(emptyList()) else emitAll(container.profiles.timeline(id))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Reloads the calibration whenever the selected profile changes or a refresh is requested.
    val personalCalibrationState: StateFlow<PersonalCalibrationLoadState> =
        combine(selectedProfileId, personalCalibrationRefresh) { id, _ ->
            id
        }.mapLatest { id ->
            withContext(Dispatchers.IO) {
                // A load error is logged and gives a not-loaded state; a blank or missing message
                // is replaced with the fixed text.
                runCatching { personalCalibrationLoad(id) }
                    .getOrElse { error ->
                        container.logger.event(
                            "error",
                            "calibration",
                            "personal_calibration_load_failed",
                            error.message?.ifBlank { "Personal calibration could not be opened." }
                                ?: "Personal calibration could not be opened."
                        )
                        PersonalCalibrationLoadState(null, false, null)
                    }
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PersonalCalibrationLoadState())

    /**
     * A single status slot shared by every action. `working` marks a running action, and `message`
     * and `errorCode` carry its result. A newer action overwrites an older one's result.
     */
    val action: MutableStateFlow<ActionState> = MutableStateFlow(ActionState())

    /**
     * With a null profile id this still reports loaded = true, with a null record, so the screen
     * can tell "nothing to load" apart from a failed load.
     */
    private suspend fun personalCalibrationLoad(profileId: String?) =
            PersonalCalibrationLoadState(
                profileId = profileId,
                loaded = true,
                record = profileId?.let { personalCalibrationStore.loadRecord(it) },
            )

    init {
        // Keeps the stored profile selection pointing at an existing profile. It reads the stored
        // rows and settings, not the StateFlows' empty start values, so a stored selection is never
        // judged against a list that has not loaded yet.
        viewModelScope.launch {
            // Collects the repository flows directly, so the check runs on every emission of
            // either flow, for as long as viewModelScope lives.
            combine(container.profiles.profiles(), container.settings.settings) { profileRows, currentSettings ->
                profileRows to currentSettings
            }.collect { (profileRows, currentSettings) ->
                if (currentSettings.selectedProfileId == null && profileRows.isNotEmpty()) {
                    // Stored selection is empty but profiles exist, so the first row becomes
                    // selected. Writing the setting re-emits settings, and the next pass then
                    // matches neither branch.
                    container.settings.selectProfile(profileRows.first().id)
                } else if (currentSettings.selectedProfileId != null && profileRows.none { it.id == currentSettings.selectedProfileId }) {
                    // Stored id points at a deleted or unknown profile. It moves to the first row,
                    // or is cleared to null when no profiles remain.
                    container.settings.selectProfile(profileRows.firstOrNull()?.id)
                }
            }
        }
    }

    /**
     * Removes the temporary capture files once their bytes are safe in the vault. It then removes
     * any parent directory that ended up empty.
     */
    private fun cleanupCapturedFiles(captured: Map<ScanAngle, File>) {
        // exists() is checked first, so files that are already gone are skipped without error.
        captured.values.forEach { if (it.exists()) it.delete() }
        // Each parent directory is visited once even when several angles share it. A directory
        // that still holds other files is left alone.
        captured.values.mapNotNull { it.parentFile }.distinctBy { it.absolutePath }.forEach { directory ->
            if (directory.isDirectory && directory.listFiles().isNullOrEmpty()) directory.delete()
        }
    }

    // Writes the photo to the vault and reads it back to verify it, retrying up to three times.
    private suspend fun encryptAndVerifyPhoto(
        profileId: String,
        scanId: String,
        angle: ScanAngle,
        plaintext: ByteArray
    ): VaultPhoto = withContext(Dispatchers.IO) {
        // Holds the failure of the most recent attempt, which is rethrown after the third try
        // fails.
        var lastError: Exception? = null
        // Attempts are numbered 0, 1 and 2.
        repeat(3) { attempt ->
            try {
                // Each attempt writes under a new photo id, so a retry does not reuse the path of
                // a failed attempt.
                val id = UUID.randomUUID().toString()
                val encrypted = container.vault.encryptPhoto(profileId, scanId, id, angle.name, plaintext)
                // The read-back must return exactly the input bytes. A missing file or any byte
                // difference raises IllegalStateException with an angle-specific message, which
                // scanErrorCode later turns into the error code.
                check(container.vault.photoExists(encrypted.relativePath)) {
                    "vault_file_missing_${angle.name.lowercase()}"
                }
                val decrypted = container.vault.decryptPhoto(encrypted.relativePath)
                check(decrypted.contentEquals(plaintext)) {
                    "vault_verification_failed_${angle.name.lowercase()}"
                }
                return@withContext VaultPhoto(
                    id = id,
                    profileId = profileId,
                    scanId = scanId,
                    angle = angle,
                    encryptedRelativePath = encrypted.relativePath,
                    ciphertextSha256 = encrypted.ciphertextSha256
                )
            } catch (error: Exception) {
                lastError = error
                // Backs off 350 ms after the first failure and 700 ms after the second. There is
                // no wait after the third, which goes straight to the throw.
                if (attempt < 2) delay((attempt + 1) * 350L)
            }
        }
        // Throws the last attempt's own exception, so the caller sees the real cause, for example
        // a VaultWriteException with its code.
        throw lastError ?: IllegalStateException("vault_write_failed_${angle.name.lowercase()}")
    }

    private suspend fun loadVisionPreview(
        scan: ScanRecord,
        useBaseline: Boolean,
        angle: ScanAngle,
        explicitComparison: ScanRecord? = null
    ): ScanVisionPreview = withContext(Dispatchers.IO) {
        // Reads the current flow values, not a fresh query. A profile or scan list that has not
        // been collected yet makes the preview unavailable.
        val activeProfile = selectedProfile.value ?: return@withContext ScanVisionPreview.unavailable("Choose a profile to view visual progress.", angle = angle)
        // Refuses a scan from another profile even if the caller still holds it after switching
        // profiles.
        if (scan.profileId != activeProfile.id) {
            return@withContext ScanVisionPreview.unavailable("The selected scan does not belong to the active profile.", scan.id, angle)
        }

        // Only completed scans can be a baseline or comparison. A scan that is not completed gets
        // no baseline at all.
        val completedScans = ScanHistoryRules.completed(scans.value)
        // Membership is tested by id, so a stale ScanRecord copy with the same id still counts as
        // completed.
        val currentScanIsCompleted = completedScans.any { it.id == scan.id }
        // An explicit comparison wins when it is a completed scan; otherwise fall back to the latest other completed scan.
        val baseline = if (currentScanIsCompleted) {
            // The explicit comparison is accepted only when its id is among the completed scans.
            // Otherwise, and only when useBaseline is set, the last completed scan other than the
            // current one in list order is used. For example, with completed [s1, s2, s3], current
            // s3 and no explicit comparison, s2 is chosen.
            explicitComparison
                ?.takeIf { comparison ->
                    completedScans.isNotEmpty() && completedScans.any { candidate -> candidate.id == comparison.id }
                }
                ?: if (useBaseline) completedScans.lastOrNull { candidate -> candidate.id != scan.id } else null
        } else {
            // Scans still processing or failed always show alone, without an overlay.
            null
        }

        // A null result means no usable photo for the current scan at this angle. The comparison
        // photo can still be null while a current photo exists.
        val photoSelection = ProgressStudioPhotoPairing.select(
            photos = photos.value,
            profileId = activeProfile.id,
            currentScanId = scan.id,
            comparisonScanId = baseline?.id,
            angle = angle
        ) ?: return@withContext ScanVisionPreview.unavailable("The saved ${angle.label.lowercase()} photo is not available on this device.", scan.id, angle)

        // Decrypts on the IO dispatcher. Decrypt failures propagate to the caller rather than
        // giving an unavailable preview.
        val currentPhoto = container.vault.decryptPhoto(photoSelection.current.encryptedRelativePath)
        val baselinePhoto = photoSelection.comparison?.let { photo ->
            container.vault.decryptPhoto(photo.encryptedRelativePath)
        }
        // Branches are checked in order. A chosen baseline without a matching photo reports the
        // missing overlay even when the comparison was explicit. For example, with an explicit s1
        // whose front photo is missing, the first message is used.
        val status = when {
            baseline != null && photoSelection.comparison == null -> "Matching ${angle.label.lowercase()} view unavailable. The current ${angle.label.lowercase()} view is shown without an overlay."
            explicitComparison != null && baseline != null -> "Selected ${angle.label.lowercase()} scans, each with its own same-record outline."
            useBaseline && baseline != null -> "Starting and current ${angle.label.lowercase()} scans, each with its own same-record outline."
            else -> "Current ${angle.label.lowercase()} scan with the outline generated from that same saved photo."
        }
        // The baseline id is passed only when its photo was found, so the vision service never
        // receives an id without bytes.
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

    /**
     * Marks the action as working, runs the operation, then replaces the state with the success
     * text. Any thrown error is logged with its message, or its class name when the message is
     * null. The user sees a fixed message and the code "action_failed".
     */
    private suspend fun runAction(success: String, operation: suspend () -> Unit) {
        action.value = ActionState(working = true)
        runCatching { operation() }
            .onSuccess { action.value = ActionState(message = success) }
            .onFailure { error ->
                container.logger.event("error", "ui", "action_failed", error.message ?: error::class.java.simpleName)
                action.value = ActionState(message = "That change could not be saved.", errorCode = "action_failed")
            }
    }

    /**
     * Like runAction, but the operation returns whether the profile sync succeeded, and that
     * choice changes the success message.
     */
    private suspend fun runProfileSaveAction(operation: suspend () -> Boolean) {
        action.value = ActionState(working = true)
        runCatching { operation() }
            .onSuccess { synced ->
                val message = if (synced) "Profile saved and synced" else "Profile saved \u2014 sync pending"
                action.value = ActionState(message = message)
            }
            .onFailure { error ->
                container.logger.event("error", "ui", "profile_save_failed", error.message ?: error::class.java.simpleName)
                action.value = ActionState(
                    message = "That profile change could not be saved.",
                    errorCode = "profile_save_failed"
                )
            }
    }

    /**
     * Builds a short stable error code from an exception. For example, "Capture source:
     * unreadable!" becomes "capture_source_unreadable": lowercased, each run of other characters
     * turned into "_", then trimmed of edge underscores.
     */
    private fun scanErrorCode(error: Exception): String {
        // Vault errors already carry their own code, which is kept as is.
        if (error is VaultWriteException) return error.code
        // A null or blank message, or one that cleans down to nothing, gives
        // "scan_processing_failed". Longer codes are cut to 96 characters.
        return error.message
            ?.lowercase()
            ?.replace(Regex("[^a-z0-9_]+"), "_")
            ?.trim('_')
            ?.takeIf { candidate -> candidate.isNotBlank() }
            ?.take(96)
            ?: "scan_processing_failed"
    }

    /**
     * Writes the scan's progress as key=value lines in a single file in app-specific external
     * storage. Each call overwrites the file, so it only ever holds the latest phase.
     */
    private fun writeScanOperationStatus(
        phase: String,
        scanId: String,
        sourceFiles: Int,
        verifiedVaultFiles: Int,
        errorCode: String? = null
    ) {
        // Returns quietly when external storage is unavailable, so status reporting never blocks
        // the scan.
        val directory = getApplication<MelroTorApplication>().getExternalFilesDir(null) ?: return
        // A fixed file name, so every scan overwrites the previous scan's status.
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

    /**
     * Resets to the idle state, with no message, error or working flag.
     */
    fun clearAction() { action.value = ActionState() }

    fun acknowledgeFirstScanPrivacy() = viewModelScope.launch {
        container.settings.acknowledgeFirstScanPrivacy()
    }

    /**
     * Saves a copy with acknowledgedLimitations set. All other fields of the passed scan are
     * written back unchanged.
     */
    fun acknowledgeScan(scan: ScanRecord) = viewModelScope.launch {
        container.profiles.saveScan(scan.copy(acknowledgedLimitations = true))
    }

    /**
     * Passed straight through to the biometric gate.
     */
    fun biometricCapability() = container.biometricGate.capability()

    /**
     * Pipeline for a finished four-view capture. Every step reports through action, the status
     * file and diagnostics. Photos are encrypted and verified first. Measurement analysis only
     * runs after all originals are confirmed in the vault. A failure after that point still keeps
     * the photos and marks the scan for review.
     */
    fun completeScan(
        scanId: String,
        captured: Map<ScanAngle, File>,
        scanGeometry: Map<ScanAngle, JSONObject>
    ) {
        // Ignored while another action is marked working, so a double tap does not start a second
        // pipeline.
        if (action.value.working) return
        viewModelScope.launch {
            // With no selected profile the call does nothing and sets no message.
            val profile = selectedProfile.value ?: return@launch
            // Needs one file for every ScanAngle entry. For example, front, left and back without
            // right gives "scan_incomplete" before anything is written.
            if (captured.keys != ScanAngle.entries.toSet()) {
                action.value = ActionState(
                    message = "Capture front, left, back, and right views.",
                    errorCode = "scan_incomplete"
                )
                return@launch
            }
            // Set before any suspending call, so the working guard above sees it.
            action.value = ActionState(
                working = true,
                message = "Verifying and preserving all four original photos automatically…"
            )
            // Starts as PROCESSING with no angles. The later diagnostic calls pass copies that add
            // the angles, confidence and final status as each step succeeds.
            val scan = ScanRecord(
                scanId,
                profile.id,
                status = ScanStatus.PROCESSING,
                capturedAngles = emptySet()
            )
            // The required view count comes from the enum size, so it follows any change to
            // ScanAngle.
            container.recordNormalScanDiagnostic(
                scan,
                DiagnosticEventInput(
                    "SCAN_CAPTURE_STARTED",
                    "SCAN_CAPTURE",
                    stage = "capture_validation",
                    status = "PROCESSING",
                    metrics = mapOf("requiredViewCount" to ScanAngle.entries.size)
                )
            )
            // The deviceCamera block of the profile's calibration JSON, or null when there is no
            // calibration or no such block.
            val deviceCamera = personalCalibrationStore.load(profile.id)
                ?.optJSONObject("deviceCamera")
            // Geometry may be empty, as it is for imported photos.
            container.recordNormalScanGeometry(scan, deviceCamera, scanGeometry)
            // The status file counts source files from the map but shows no vault files yet.
            writeScanOperationStatus("validating-captures", scanId, captured.size, 0)
            // Grows one entry per verified angle. After a failure it tells how far encryption got.
            val encryptedPhotos = mutableListOf<VaultPhoto>()
            // Set once every original is confirmed in the vault; from then on sync is always resumed.
            var originalsVerified = false
            // Any exception from here on is handled below. The finally block decides whether sync
            // still runs.
            try {
                // Reading the files happens on IO. A null result, caused by duplicate paths or a
                // missing or empty file, is turned into the code "capture_source_unreadable".
                val originalBytes = withContext(Dispatchers.IO) {
                    readSourceBytes(captured)
                } ?: throw IllegalStateException("capture_source_unreadable")
                // originalBytes has one entry per angle at this point, so its size is the angle
                // count.
                writeScanOperationStatus("encrypting-originals", scanId, originalBytes.size, 0)
                // Angles are processed one at a time in enum order. A failure partway leaves the
                // earlier angles in encryptedPhotos and stops the loop.
                ScanAngle.entries.forEach { angle ->
                    container.recordNormalScanDiagnostic(
                        scan,
                        DiagnosticEventInput(
                            "PHOTO_CAPTURED",
                            "SCAN_CAPTURE",
                            stage = "capture",
                            status = "CAPTURED",
                            view = angle.name,
                            metrics = mapOf("bytes" to originalBytes.getValue(angle).size)
                        )
                    )
                    // Up to three write-and-verify attempts per angle, then the error propagates
                    // and ends the loop.
                    val photo = encryptAndVerifyPhoto(
                        profileId = profile.id,
                        scanId = scanId,
                        angle = angle,
                        plaintext = originalBytes.getValue(angle)
                    )
                    // Added only after the read-back matched.
                    encryptedPhotos.add(photo)
                    container.recordNormalScanDiagnostic(
                        scan,
                        DiagnosticEventInput(
                            "PHOTO_PERSISTED",
                            "PHOTO_PERSISTENCE",
                            stage = "vault",
                            status = "PERSISTED",
                            view = angle.name,
                            metrics = mapOf("assetId" to photo.id)
                        )
                    )
                    // The verified-file count rises by one per angle, so a failed scan's status
                    // file shows which angle stopped it.
                    writeScanOperationStatus(
                        "encrypting-originals",
                        scanId,
                        originalBytes.size,
                        encryptedPhotos.size
                    )
                }
                // Checks the count and then the angle set, so four photos that repeat an angle
                // still fail.
                if (encryptedPhotos.size != ScanAngle.entries.size) {
                    throw IllegalStateException("vault_photo_count_failed")
                }
                if (encryptedPhotos.map { it.angle }.toSet() != ScanAngle.entries.toSet()) {
                    throw IllegalStateException("vault_angle_set_failed")
                }
                // Checks again that each encrypted file exists after all four writes, not only
                // right after its own write.
                encryptedPhotos.forEach { photo ->
                    if (!container.vault.photoExists(photo.encryptedRelativePath)) {
                        throw IllegalStateException("original_photo_verification_failed")
                    }
                }
                // From here on the finally block always queues sync, even if indexing or
                // measurement fails.
                originalsVerified = true
                // Removing this scan's existing rows for the angle first leaves exactly one row
                // per angle, even when this runs twice.
                encryptedPhotos.forEach { photo ->
                    container.dao.deletePhotoRowsForAngle(scanId, photo.angle.name)
                    container.profiles.savePhoto(photo)
                }
                // Only index rows whose encrypted file is really present count, one per angle.
                val indexedPhotos = container.dao.photoRowsForScan(scanId)
                    .filter { container.vault.photoExists(it.encryptedRelativePath) }
                    .distinctBy { it.angle }
                // Count and angle set are checked separately. Row angles are stored as names, so
                // they are compared with the enum names.
                if (indexedPhotos.size != ScanAngle.entries.size) {
                    throw IllegalStateException("photo_index_verification_failed")
                }
                if (indexedPhotos.map { it.angle }.toSet() != ScanAngle.entries.map { it.name }.toSet()) {
                    throw IllegalStateException("photo_index_angle_set_failed")
                }
                // The diagnostic record now lists all four angles as captured.
                container.recordNormalScanDiagnostic(
                    scan.copy(capturedAngles = ScanAngle.entries.toSet()),
                    DiagnosticEventInput(
                        "PHOTO_INDEX_COMPLETED",
                        "PHOTO_PERSISTENCE",
                        stage = "index",
                        status = "PERSISTED",
                        metrics = mapOf("photoCount" to indexedPhotos.size)
                    )
                )
                writeScanOperationStatus(
                    "processing-measurements",
                    scanId,
                    originalBytes.size,
                    encryptedPhotos.size
                )
                // Reads the original capture files, which is why cleanupCapturedFiles only runs
                // after this step. Angles the analyzer returns null for are dropped, so fewer than
                // four frames can reach the engine.
                val frames = captured.mapNotNull { (angle, file) ->
                    container.poseAnalyzer.analyze(angle, Uri.fromFile(file))
                }
                // The profile height goes to the estimate along with the frames.
                val estimate = container.measurementEngine.estimate(
                    profile.id,
                    scanId,
                    profile.heightCm,
                    frames
                )
                // Measurements are saved before the status is chosen, so low-confidence estimates
                // are stored too.
                container.profiles.saveMeasurements(estimate.measurements)
                // An overall confidence of 0.72 or more gives READY, and anything lower gives
                // NEEDS_REVIEW. For example, 0.72 is READY and 0.7199 is NEEDS_REVIEW.
                val status = if (estimate.confidence.overall >= 0.72) {
                    ScanStatus.READY
                } else {
                    ScanStatus.NEEDS_REVIEW
                }
                // Every successful scan is marked with weightPromptPending, which
                // pendingScanWeight then exposes. A scan below the threshold is logged with
                // WARNING severity.
                container.recordNormalScanDiagnostic(
                    scan.copy(
                        status = status,
                        capturedAngles = ScanAngle.entries.toSet(),
                        confidence = estimate.confidence,
                        weightPromptPending = true
                    ),
                    DiagnosticEventInput(
                        "ANALYSIS_COMPLETED",
                        "MEASUREMENT_ENGINE",
                        severity = if (status == ScanStatus.READY) "INFO" else "WARNING",
                        stage = "measurement",
                        status = status.name,
                        reasonCode = estimate.warnings.firstOrNull(),
                        metrics = mapOf(
                            "overallConfidence" to estimate.confidence.overall,
                            "limitations" to estimate.confidence.limitations,
                            "warnings" to estimate.warnings,
                            "measurementCount" to estimate.measurements.size
                        )
                    )
                )
                // A timeline entry is added only on the success path. The review path below adds
                // its own entry.
                container.profiles.addTimeline(
                    TimelineEvent(
                        profileId = profile.id,
                        kind = TimelineKind.SCAN,
                        title = "Four-view scan processed",
                        detail = "All four original photos were verified before the scan was completed."
                    )
                )
                // Temporary captures are deleted only after analysis and the timeline write have
                // succeeded.
                cleanupCapturedFiles(captured)
                writeScanOperationStatus("complete", scanId, originalBytes.size, encryptedPhotos.size)
                action.value = ActionState(
                    working = false,
                    message = "Scan saved. All four original photos are available, and synchronization is continuing automatically."
                )
                // first() cannot fail here, because the angle-set check above guarantees a FRONT
                // photo.
                val uploadPhoto = encryptedPhotos.first { it.angle == ScanAngle.FRONT }
                // Runs outside viewModelScope, so leaving the screen does not cancel the outline.
                // Its failures are only logged.
                container.applicationScope.launch {
                    generateFrontOutlineBackground(uploadPhoto, profile, scanId)
                }
            } catch (error: Exception) {
                // The same code is used in the log, the status file, diagnostics and action state.
                val code = scanErrorCode(error)
                // Rechecks the vault at failure time. Only when every original still exists is the
                // scan treated as saved but needing review.
                val savedAllPreviously = originalsVerified &&
                    encryptedPhotos.size == ScanAngle.entries.size &&
                    encryptedPhotos.all { container.vault.photoExists(it.encryptedRelativePath) }
                Log.e("MelroTorScan", "scan_save_failed code=$code scanId=$scanId", error)
                container.logger.event("error", "scan", code, error.javaClass.simpleName)
                // captured.size is the number of files handed in, not the number that were read.
                writeScanOperationStatus("failed", scanId, captured.size, encryptedPhotos.size, code)
                // Photos are kept, so the index rows are rewritten in case indexing was the step
                // that failed.
                if (savedAllPreviously) {
                    encryptedPhotos.forEach { photo ->
                        try {
                            // A failure for one angle is logged and skipped, so the other angles
                            // still get their rows.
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
                    // Recorded as NEEDS_REVIEW with the failure code, not as FAILED.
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
                            status = "NEEDS_REVIEW",
                            reasonCode = code,
                            reasonMessage = error.javaClass.simpleName,
                            metrics = mapOf("preservedPhotoCount" to encryptedPhotos.size)
                        )
                    )
                    // The originals are in the vault, so the temporary files are removed here too.
                    cleanupCapturedFiles(captured)
                    container.profiles.addTimeline(
                        TimelineEvent(
                            profileId = profile.id,
                            kind = TimelineKind.SCAN,
                            title = "Scan photos saved",
                            detail = "All four original photos are safe. Measurement processing needs review."
                        )
                    )
                    action.value = ActionState(
                        working = false,
                        message = "All four original photos were saved. Measurement processing needs review.",
                        errorCode = code
                    )
                } else {
                    // When the originals were not all preserved, the temporary files are not
                    // deleted, and the scan is recorded as FAILED with however many photos got
                    // through.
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
                            status = "FAILED",
                            reasonCode = code,
                            reasonMessage = error.javaClass.simpleName,
                            metrics = mapOf("preservedPhotoCount" to encryptedPhotos.size)
                        )
                    )
                    // This path does not add a timeline event.
                    action.value = ActionState(
                        working = false,
                        errorCode = code,
                        message = "MelroTor could not safely preserve all four original photos. The scan was not completed."
                    )
                }
            } finally {
                // Runs on success, on failure and on cancellation. Sync is started only when the
                // originals were verified.
                if (originalsVerified) {
                    container.settings.setSyncState("Uploading scan photos")
                    container.syncScheduler.runSoon()
                    // The profile sync runs outside viewModelScope, in addition to runSoon on the
                    // scheduler.
                    container.applicationScope.launch {
                        syncCompletedProfile(profile)
                    }
                }
            }
        }
    }

    /**
     * Reads the last sync and backup states. Before settings has been collected these are the
     * default settings' values.
     */
    fun diagnosticRegistrationJson(): String =
        container.diagnostics.registrationJson(settings.value.lastSyncState, settings.value.lastBackupState)


    /**
     * Passes the weight through without range checks. The units are read inside the operation.
     */
    fun recordWeight(weightKg: Double) = viewModelScope.launch {
        val profileId = selectedProfileId.value ?: return@launch
        runProfileSaveAction {
            // Units come from the settings current at save time, not when this action started.
            val units = settings.value.unitSystem
            // syncProfile's result decides between the "synced" and "sync pending" messages.
            container.profiles.recordWeight(profileId, weightKg, units)
            container.settings.setSyncState("Saved — sync pending")
            container.syncProfile(profileId)
        }
    }

    /**
     * Same flow as recordWeight, with the weight tied to one scan.
     */
    fun recordScanWeight(scanId: String, weightKg: Double) = viewModelScope.launch {
        val profileId = selectedProfileId.value ?: return@launch
        runProfileSaveAction {
            val units = settings.value.unitSystem
            container.profiles.recordScanWeight(profileId, scanId, weightKg, units)
            container.settings.setSyncState("Saved — sync pending")
            container.syncProfile(profileId)
        }
    }

    /**
     * Accepts 10 to 300 cm inclusive and a reason of at least three characters after trimming. For
     * example, "ok " trims to two characters and is rejected.
     */
    fun correctMeasurement(measurement: Measurement, correctedValueCm: Double, reason: String) = viewModelScope.launch {
        if (correctedValueCm !in 10.0..300.0 || reason.trim().length < 3) {
            action.value = ActionState(
                false,
                "Enter a valid value and a short reason.",
                "correction_invalid"
            )
            return@launch
        }
        // The correction is stored as a new row, so the original measurement stays.
        runAction("Correction recorded without changing the original") {
            recordCorrection(measurement, correctedValueCm, reason)
        }
    }

    /**
     * Saves the correction as a new measurement, adds a timeline event, then queues and runs a
     * profile sync.
     */
    private suspend fun recordCorrection(
        measurement: Measurement,
        correctedValueCm: Double,
        reason: String
    ) {
        // originalValueCm always points at the first value in a chain. For example, 80 corrected
        // to 82 records original 80, and a later correction of that 82 row to 83 still records 80.
        val corrected = measurement.copy(
            id = UUID.randomUUID().toString(), valueCm = correctedValueCm,
            capturedAt = Instant.now().toString(),
            source = MeasurementSource.OWNER_CORRECTION,
            originalValueCm = measurement.originalValueCm ?: measurement.valueCm,
            correctionReason = reason.trim()
        )
        // Only the new row is saved. The measurement passed in is never updated.
        container.profiles.saveMeasurements(listOf(corrected))
        // An area named AB_CD gives the title "ab cd corrected".
        container.profiles.addTimeline(
            TimelineEvent(
                profileId = measurement.profileId,
                kind = TimelineKind.CORRECTION,
                title = measurement.bodyArea.name.lowercase().replace('_', ' ') + " corrected",
                detail = "Original retained; reason recorded."
            )
        )
        // The sync is queued with the unit system at the moment of the correction.
        container.profiles.enqueueProfileSync(measurement.profileId, settings.value.unitSystem)
        container.syncProfile(measurement.profileId)
    }

    /**
     * Validation errors are joined into one message with the code "baseline_invalid", and nothing
     * is saved.
     */
    fun createProfile(name: String, heightCm: Double, weightKg: Double) = viewModelScope.launch {
        val errors = ProfileRules.validateBaseline(name, heightCm, weightKg)
        if (errors.isNotEmpty()) { action.value = ActionState(false, errors.joinToString(" "), "baseline_invalid"); return@launch }
        runProfileSaveAction { createProfileSave(name, heightCm, weightKg) }
    }

    /**
     * The block's value is syncProfile's result, which runProfileSaveAction uses to pick its
     * message.
     */
    private suspend fun createProfileSave(name: String, heightCm: Double, weightKg: Double) =
        container.profiles.createBaseline(Profile(displayName = name.trim(), heightCm = heightCm, startingWeightKg = weightKg), settings.value.unitSystem).let {
            container.settings.selectProfile(it.id)
            container.settings.setSyncState("Saved — sync pending")
            container.syncProfile(it.id)
        }

    /**
     * Returns quietly with no selected profile. The profile is captured before the action runs.
     */
    fun deleteSelectedProfile() = viewModelScope.launch {
        val profile = selectedProfile.value ?: return@launch
        runAction("Account and profile data deleted") {
            deleteSelectedProfile(profile)
        }
    }

    /**
     * Remote account deletion comes first. Local data is removed only after it returns Success.
     */
    private suspend fun deleteSelectedProfile(profile: Profile) {
        // A Failure stops here with "account_delete_<code>", and no local data is touched.
        when (val result = container.deleteAccount(profile)) {
            is ApiResult.Success -> {
                // Each step below stops the whole deletion through error() when it reports false,
                // so later steps do not run.
                container.profiles.deleteProfile(profile.id)
                if (!container.scanVision.deleteProfile(profile.id)) {
                    error("local_vision_artifact_delete_failed")
                }
                if (!container.vault.deleteProfile(profile.id)) {
                    error("local_vault_delete_failed")
                }
                if (!container.vault.deleteAllBackups()) {
                    error("local_backup_delete_failed")
                }
                // Client encryption data, settings, logs and crash data are cleared last, after
                // every file deletion has succeeded.
                container.clientEncryption.deleteProfile(profile.id)
                container.clientEncryption.clearEnrollment()
                container.settings.clearAccountState()
                container.logger.clear()
                container.crashReporter.clear()
            }
            is ApiResult.Failure -> error("account_delete_${result.code}")
        }
    }

    /**
     * Both the public method and its private helper are named deleteCalibrationTapeComparison. The
     * private overload takes the profile as well.
     */
    fun deleteCalibrationTapeComparison(measurementName: String) = viewModelScope.launch {
        val profile = selectedProfile.value ?: return@launch
        runAction("Tape comparison removed. Scan estimates were not changed.") {
            deleteCalibrationTapeComparison(profile, measurementName)
        }
    }

    private suspend fun deleteCalibrationTapeComparison(
        profile: Profile,
        measurementName: String,
    ) {
        // The remote call only happens when the returned record has a session id. Either way the
        // calibration state is reloaded.
        val record = personalCalibrationStore.deleteTapeComparison(profile.id, measurementName)
        record?.sessionId?.let { container.deleteCalibrationTapeComparison(profile, it, measurementName) }
        // Makes personalCalibrationState reload from the store.
        refreshPersonalCalibration()
    }

    /**
     * Checks that the encrypted file exists. It does not decrypt or verify it.
     */
    fun photoAvailable(photo: VaultPhoto): Boolean = container.vault.photoExists(photo.encryptedRelativePath)
    /**
     * Decryption runs on IO. Failures are thrown to the caller.
     */
    suspend fun readPhoto(photo: VaultPhoto): ByteArray = withContext(Dispatchers.IO) { container.vault.decryptPhoto(photo.encryptedRelativePath) }

    /**
     * Returns a stored outline only. It does not generate one.
     */
    suspend fun readSavedOutline(scan: ScanRecord, angle: ScanAngle): ByteArray? = withContext(Dispatchers.IO) {
        val profileId = selectedProfileId.value ?: return@withContext null
        // Null for a scan of another profile or an angle that scan never captured.
        if (scan.profileId != profileId || angle !in scan.capturedAngles) return@withContext null
        container.scanVision.existingOutline(profileId, scan.id, angle)
    }

    /**
     * Front view against the latest other completed scan.
     */
    suspend fun loadBaselineVisionPreview(scan: ScanRecord): ScanVisionPreview = loadVisionPreview(scan, useBaseline = true, ScanAngle.FRONT)

    /**
     * fromScan is the explicit comparison and toScan the current scan. A fromScan that is not
     * completed falls back to no overlay, because useBaseline is false.
     */
    suspend fun loadProgressVisionComparison(fromScan: ScanRecord, toScan: ScanRecord): ScanVisionPreview =
        loadVisionPreview(toScan, useBaseline = false, ScanAngle.FRONT, fromScan)

    /**
     * The photo and the outline can come from two different scans. The selection helper checks
     * they fit before anything is decrypted.
     */
    suspend fun loadProgressOverlay(
        photoScan: ScanRecord,
        outlineScan: ScanRecord,
        angle: ScanAngle
    ): ScanVisionPreview = withContext(Dispatchers.IO) {
        val profile = selectedProfile.value
        if (profile == null) return@withContext ScanVisionPreview.unavailable("Choose a profile to view an overlay comparison.", angle = angle)

        // Uses the current flow values of scans and photos.
        val selection = ProgressStudioOverlayComparison.select(
            profile.id, scans.value, photos.value, photoScan.id, outlineScan.id, angle
        )
        // Uses the selection's own error text when it has one, and a generic message otherwise.
        if (!selection.ready) {
            return@withContext ScanVisionPreview.unavailable(
                selection.error ?: "The selected overlay comparison is unavailable.",
                photoScan.id,
                angle
            )
        }
        // A ready selection is expected to carry both photos. requireNotNull throws if one is
        // missing.
        val normalizedPhoto = requireNotNull(selection.photo)
        val outlineSource = requireNotNull(selection.outlineSource)
        // Both images are decrypted here and passed to the vision service as raw bytes.
        container.scanVision.overlay(
            profileId = profile.id,
            photoScanId = photoScan.id,
            photoImageBytes = container.vault.decryptPhoto(normalizedPhoto.encryptedRelativePath),
            outlineScanId = outlineScan.id,
            outlineImageBytes = container.vault.decryptPhoto(outlineSource.encryptedRelativePath),
            angle = angle,
            description = "The selected ${angle.label.lowercase()} outline is aligned over the " +
                "independently selected ${angle.label.lowercase()} photo."
        )
    }

    /**
     * At most the 50 most recent log entries.
     */
    fun recentLogs(): List<String> = container.logger.recent(50)

    /**
     * A null file from the session store becomes "capture_file_unavailable".
     */
    fun newCaptureFile(sessionId: String, angle: ScanAngle): File =
        container.scanSessionStore.file(sessionId, angle) ?: error("capture_file_unavailable")

    /**
     * Throws away the whole capture session, for example after a failed import.
     */
    fun discardCaptureSession(sessionId: String) {
        container.scanSessionStore.discard(sessionId)
    }

    /**
     * Ignored while another action is working. Otherwise working is set before the call.
     */
    fun recoverExistingProfile(deviceId: String) = viewModelScope.launch {
        if (action.value.working) return@launch
        action.value = ActionState(working = true, message = "Authorizing existing profile recovery…")
        // The trimmed device id is used. The call runs on IO.
        val result = withContext(Dispatchers.IO) { recoverProfile(deviceId) }
        // The result's own message is shown either way. Only a failure adds its code.
        action.value = if (result.success) {
            ActionState(working = false, message = result.message)
        } else {
            ActionState(working = false, message = result.message, errorCode = result.code)
        }
    }

    private suspend fun recoverProfile(deviceId: String): ProfileRecoveryResult =
        container.recoverExistingProfile(deviceId.trim())

    /**
     * Incrementing the counter always changes the value, so every call triggers a reload.
     */
    fun refreshPersonalCalibration() {
        personalCalibrationRefresh.value += 1L
    }

    /**
     * Does not check the working flag, so it can run alongside another action.
     */
    fun runBackup() = viewModelScope.launch {
        action.value = ActionState(working = true, message = "Creating and verifying your optional MelroTor backup…")
        // A false result leaves existing data in place and sets "backup_failed".
        val ok = container.runVerifiedBackup()
        action.value = if (ok) {
            ActionState(message = "Backup verified.")
        } else {
            ActionState(message = "Backup needs attention. Your existing data is unchanged.", errorCode = "backup_failed")
        }
    }

    /**
     * The units are given by the caller and are not read from settings.
     */
    fun saveCalibrationTapeComparison(measurementName: String, tapeValue: Double, units: UnitSystem) = viewModelScope.launch {
        val profile = selectedProfile.value ?: return@launch
        runAction("Tape comparison saved without changing the scan estimate") {
            applyCalibrationTapeComparison(profile, measurementName, tapeValue, units)
        }
    }

    /**
     * Saves locally first, sends it remotely only when tied to a session, and then reloads
     * calibration.
     */
    private suspend fun applyCalibrationTapeComparison(
        profile: Profile,
        measurementName: String,
        tapeValue: Double,
        units: UnitSystem
    ) {
        val record = personalCalibrationStore.saveTapeComparison(
            profile.id,
            measurementName,
            tapeValue,
            units
        )
        // Only records tied to a calibration session are sent to the container
        record?.sessionId?.let { sessionId ->
            container.recordCalibrationTapeComparison(
                profile,
                sessionId,
                measurementName,
                tapeValue,
                units
            )
        }
        // Reloads even when no record was returned.
        refreshPersonalCalibration()
    }

    /**
     * Only writes the setting. The init block corrects an unknown id afterwards.
     */
    fun selectProfile(id: String) = viewModelScope.launch { container.settings.selectProfile(id) }
    fun setHideProgressNumbers(enabled: Boolean) = viewModelScope.launch { container.settings.setHideProgressNumbers(enabled) }
    fun setOpenSavedScansInOutline(enabled: Boolean) = viewModelScope.launch { container.settings.setOpenSavedScansInOutline(enabled) }
    fun setSecureScreen(enabled: Boolean) = viewModelScope.launch { container.settings.setSecureScreen(enabled) }

    // Stores the unit choice, then queues and pushes a sync for the selected profile.
    fun setUnits(units: String) = viewModelScope.launch {
        // The raw string is stored before it is parsed. A value fromStored cannot read is still
        // saved, but no sync is queued.
        container.settings.setUnits(units)
        // With no selected profile only the setting changes.
        val id = selectedProfileId.value ?: return@launch
        val unitSystem = UnitSystem.fromStored(units) ?: return@launch
        container.profiles.enqueueProfileSync(id, unitSystem)
        container.settings.setSyncState("Saved — sync pending")
        container.syncProfile(id)
    }
    /**
     * Replaces any running or previous action state with a plain message.
     */
    fun showMessage(message: String) { action.value = ActionState(message = message) }

    /**
     * Records the skip and changes no weight.
     */
    fun skipScanWeight(scanId: String) = viewModelScope.launch {
        val profileId = selectedProfileId.value ?: return@launch
        runAction("Current weight unchanged. No weight was saved for this scan.") {
            applySkippedScanWeight(profileId, scanId)
        }
    }

    /**
     * Passes straight through to the repository.
     */
    private suspend fun applySkippedScanWeight(id: String, scanId: String) {
        container.profiles.skipScanWeight(id, scanId)
    }

    /**
     * Collects every validation error before saving, so the user sees them all in one message.
     */
    fun updateProfile(profile: Profile, units: UnitSystem): Job = viewModelScope.launch {
        val current = selectedProfile.value ?: return@launch
        val errors = mutableListOf<String>()
        // Uses the same baseline rules as profile creation.
        errors += ProfileRules.validateBaseline(
            displayName = profile.displayName,
            heightCm = profile.heightCm,
            startingWeightKg = profile.startingWeightKg,
        )
        // Rejects an edit made while a different profile was selected.
        if (profile.id != current.id) {
            errors += "The selected profile changed. Reopen Edit Profile and try again."
        }
        // Current weight is allowed from 30 to 350 kg inclusive.
        if (profile.currentWeightKg !in 30.0..350.0) {
            errors += "Current weight is outside the supported range."
        }
        // A null waist is accepted. A present waist must be 30 to 250 cm.
        if (profile.waistAtBaselineCm != null && profile.waistAtBaselineCm !in 30.0..250.0) {
            errors += "Waist is outside the supported range."
        }
        profile.dateOfBirth?.let { value ->
            val date = runCatching { LocalDate.parse(value) }.getOrNull()
            // The date must parse as ISO yyyy-MM-dd and be no later than today and no more than
            // 120 years ago. For example, "2100-01-01" and "tomorrow" are both rejected.
            if (date == null || date.isAfter(LocalDate.now()) || date.isBefore(LocalDate.now().minusYears(120))) {
                errors += "Choose a valid date of birth."
            }
        }
        // The baseline date must parse as an ISO instant.
        if (runCatching { Instant.parse(profile.baselineCreatedAt) }.isFailure) {
            errors += "Choose a valid baseline date."
        }
        // Any error stops the save and sets "profile_edit_invalid".
        if (errors.isNotEmpty()) {
            action.value = ActionState(message = errors.joinToString(" "), errorCode = "profile_edit_invalid")
            return@launch
        }
        // The returned Boolean picks the synced or pending message.
        runProfileSaveAction { updateProfileAndSync(profile, units) }
    }

    /**
     * Stamps updatedAt, saves the baseline, stores the units globally, and returns whether the
     * sync succeeded.
     */
    private suspend fun updateProfileAndSync(
        profile: Profile,
        units: UnitSystem
    ): Boolean {
        // Uses the current time as updatedAt.
        val requestedProfile = profile.copy(updatedAt = Instant.now().toString())
        container.profiles.updateBaseline(requestedProfile, units)
        // The units chosen in the profile editor also become the app-wide unit setting.
        container.settings.setUnits(units.storedValue)
        container.settings.setSyncState("Saved — sync pending")
        // Syncs with the id from the edited profile, which the caller has checked matches the
        // selected one.
        return container.syncProfile(profile.id)
    }

    /**
     * Front view of the scan alone, with no baseline or comparison.
     */
    suspend fun loadVisionPreview(scan: ScanRecord): ScanVisionPreview =
        loadVisionPreview(scan, false, ScanAngle.FRONT)

    /**
     * Decrypts the front photo and asks the vision service for its outline. Any failure is logged
     * as a warning and swallowed.
     */
    private suspend fun generateFrontOutlineBackground(
        frontPhoto: VaultPhoto,
        profile: Profile,
        scanId: String
    ) {
        // Failures never reach the caller, so a scan or import still counts as done.
        runCatching {
            val bytes = container.vault.decryptPhoto(frontPhoto.encryptedRelativePath)
            container.scanVision.generateFront(profile.id, scanId, bytes)
        }.onFailure { exception ->
            container.logger.event("warn", "vision", "front_outline_background_failed", exception.message ?: exception::class.java.simpleName)
        }
    }

    /**
     * Runs after the scan scheduler has been told to run soon.
     */
    private suspend fun syncCompletedProfile(profile: Profile) {
        container.syncProfile(profile.id)
    }

    /**
     * Returns every angle's bytes, or null on the first bad mapping, missing file or empty file.
     * Each failure logs a warning.
     */
    private fun readSourceBytes(captured: Map<ScanAngle, File>): Map<ScanAngle, ByteArray>? {
        // Every angle must point at its own distinct file.
        val distinctPaths = captured.values.map { it.canonicalPath }.toSet()
        // Needs one distinct file per angle. For example, front and left pointing at the same file
        // give three distinct paths, so the result is null.
        if (distinctPaths.size != ScanAngle.entries.size) {
            Log.w("MelroTorScan", "capture_file_mapping_invalid")
            return null
        }
        // The `return null` calls inside buildMap exit readSourceBytes itself, because buildMap
        // and forEach are inline.
        return buildMap {
            // getValue cannot fail here, because four distinct paths mean all four keys are
            // present.
            ScanAngle.entries.forEach { angle ->
                val file = captured.getValue(angle)
                // Rejects directories, missing files and zero-length files before reading.
                if (!file.isFile || file.length() <= 0L) {
                    Log.w("MelroTorScan", "capture_file_missing_${angle.name.lowercase()}")
                    return null
                }
                // Reads the whole file into memory.
                val bytes = file.readBytes()
                // Also catches a file that was emptied between the length check and the read.
                if (bytes.isEmpty()) {
                    Log.w("MelroTorScan", "capture_file_empty_${angle.name.lowercase()}")
                    return null
                }
                // Keys follow enum order.
                put(angle, bytes)
            }
        }
    }

    /**
     * Accepts 10 to 300 cm inclusive and stores the value as a MANUAL measurement.
     */
    fun addMeasurement(bodyArea: BodyArea, valueCm: Double) = viewModelScope.launch {
        val profileId = selectedProfileId.value ?: return@launch
        if (valueCm !in 10.0..300.0) {
            action.value = ActionState(message = "Enter a valid value.", errorCode = "measurement_invalid")
            return@launch
        }
        runAction("Measurement saved") {
            container.profiles.saveMeasurements(
                listOf(Measurement(profileId = profileId, bodyArea = bodyArea, valueCm = valueCm, source = MeasurementSource.MANUAL))
            )
            // The timeline detail is formatted in the current unit system.
            recordBodyChange(profileId, TimelineKind.MEASUREMENT, "${areaName(bodyArea)} measured", UnitFormatters.length(valueCm, settings.value.unitSystem))
        }
    }

    /**
     * Deletes by both measurement id and profile id, then records the change in the timeline.
     */
    fun deleteMeasurement(measurement: Measurement) = viewModelScope.launch {
        runAction("Measurement deleted") {
            // Goes through the DAO directly rather than the profile repository.
            container.dao.deleteMeasurement(measurement.id, measurement.profileId)
            recordBodyChange(measurement.profileId, TimelineKind.MEASUREMENT, "${areaName(measurement.bodyArea)} measurement deleted",
                UnitFormatters.length(measurement.valueCm, settings.value.unitSystem))
        }
    }

    /**
     * Removes the index row and then the encrypted file.
     */
    fun deletePhoto(photo: VaultPhoto) = viewModelScope.launch {
        runAction("Photo deleted") {
            container.dao.deletePhotoRow(photo.id)
            // A false return from the vault fails the action with "local_vault_delete_failed".
            check(container.vault.deletePhoto(photo.encryptedRelativePath)) { "local_vault_delete_failed" }
        }
    }

    /**
     * The note is stored as a MEASUREMENT timeline event titled "Body note".
     */
    fun saveBodyNote(note: String) = viewModelScope.launch {
        val profileId = selectedProfileId.value ?: return@launch
        runAction("Body note saved") {
            recordBodyChange(profileId, TimelineKind.MEASUREMENT, "Body note", note.trim())
        }
    }

    /**
     * An area named AB_CD gives "Ab cd".
     */
    private fun areaName(area: BodyArea) = area.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

    // Each body change goes into the timeline and queues the profile for sync.
    private suspend fun recordBodyChange(profileId: String, kind: TimelineKind, title: String, detail: String) {
        container.profiles.addTimeline(TimelineEvent(profileId = profileId, kind = kind, title = title, detail = detail))
        container.profiles.enqueueProfileSync(profileId, settings.value.unitSystem)
        container.syncProfile(profileId)
    }

    // Copies the four picked photos into a capture session, then completes it like a camera scan.
    fun importScanPhotos(photos: Map<ScanAngle, Uri>) = viewModelScope.launch {
        // Uses a new session id for each import, so files from separate imports never collide.
        val sessionId = UUID.randomUUID().toString()
        // Any open or copy failure discards the whole session and stops before completeScan.
        val captured = runCatching {
            withContext(Dispatchers.IO) {
                // Only the picked angles are copied. Fewer than four are stopped by completeScan's
                // angle check.
                photos.mapValues { (angle, uri) ->
                    newCaptureFile(sessionId, angle).also { file ->
                        val input = getApplication<Application>().contentResolver.openInputStream(uri)
                            ?: error("scan_import_unreadable")
                        // Both streams are closed even when the copy throws.
                        input.use { source -> file.outputStream().use { source.copyTo(it) } }
                    }
                }
            }
        }.getOrElse { error ->
            container.logger.event("error", "scan", "scan_import_failed", error.message ?: error::class.java.simpleName)
            // Removes any files already copied for this session.
            discardCaptureSession(sessionId)
            action.value = ActionState(message = "The selected photos could not be imported.", errorCode = "scan_import_failed")
            return@launch
        }
        // Empty geometry is passed because imported photos have none.
        completeScan(sessionId, captured, emptyMap())
    }

    // Stores one picked photo as the front view of a new captured record of the selected profile.
    fun importProgressPhoto(uri: Uri) = viewModelScope.launch {
        // Returns quietly with no selected profile.
        val profile = selectedProfile.value ?: return@launch
        runAction("Progress photo imported") {
            // A null stream becomes "progress_photo_unreadable".
            val bytes = withContext(Dispatchers.IO) {
                getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } ?: error("progress_photo_unreadable")
            // A CAPTURED record with the FRONT angle only, which keeps it out of the four-view
            // processing.
            val scan = ScanRecord(profileId = profile.id, status = ScanStatus.CAPTURED, capturedAngles = setOf(ScanAngle.FRONT))
            // The photo is encrypted and verified before the scan row is saved, so a vault failure
            // saves nothing.
            val photo = encryptAndVerifyPhoto(profile.id, scan.id, ScanAngle.FRONT, bytes)
            // The scan row is saved before the photo row that points to it.
            container.profiles.saveScan(scan)
            container.profiles.savePhoto(photo)
            container.profiles.addTimeline(
                TimelineEvent(profileId = profile.id, kind = TimelineKind.SCAN, title = "Progress photo imported", detail = "A front photo was added for visual comparison.")
            )
            // Runs within the action and is awaited, but its failures are only logged.
            generateFrontOutlineBackground(photo, profile, scan.id)
        }
    }

    // Writes the comparison image to the app's Pictures folder.
    fun exportComparison(preview: ScanVisionPreview) = viewModelScope.launch {
        runAction("Comparison exported to Pictures") {
            // Uses the first available image in this order: comparison overlay, aligned outline,
            // outline over original, current image. With none of them the action fails with
            // "comparison_image_unavailable".
            val png = preview.comparisonOverlayPng ?: preview.alignedOutlinePng ?: preview.outlineOverOriginalPng
                ?: preview.currentImagePng ?: error("comparison_image_unavailable")
            withContext(Dispatchers.IO) {
                // Writes to the app-specific Pictures directory. A null directory fails with
                // "export_storage_unavailable".
                val directory = getApplication<Application>().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    ?: error("export_storage_unavailable")
                // Missing ids become "start" and "current". For example, no previous scan, current
                // s2 and FRONT give "melrotor-comparison-start-s2-front.png".
                val name = "melrotor-comparison-${preview.previousScanId ?: "start"}-${preview.currentScanId ?: "current"}-${preview.angle.name.lowercase()}.png"
                // The file name depends only on the ids and angle, so exporting the same pair
                // again overwrites the earlier file.
                File(directory, name).writeBytes(png)
            }
        }
    }

    /**
     * Passed straight through to the app lock.
     */
    fun lockNow() {
        container.appLock.lockNow()
    }

    /**
     * Resets the first-scan privacy acknowledgement in settings.
     */
    fun resetFirstScanPrivacy() = viewModelScope.launch { container.settings.resetFirstScanPrivacy() }
}
