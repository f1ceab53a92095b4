/*
 * Builds the app's shared objects once and wires them into the flows that span several of them:
 * running a verified local backup, pushing a profile's queued change to the backend, running
 * remote maintenance commands, recovering a profile into an empty database, and keeping
 * calibration diagnostics on scan rows. Settings are read fresh with settings.first() at each step
 * rather than cached. Profile push and recovery both run inside syncExecutor.run, and every
 * read-modify-write of a scan row's diagnosticJson happens under diagnosticLock so concurrent
 * diagnostic updates do not overwrite each other. Where failures are caught they become short
 * string codes stored as sync state, sent as telemetry or returned, while CancellationException is
 * rethrown first.
 */
package com.melrotor.android

import android.content.Context
import androidx.room.Room
import com.melrotor.android.backup.BackupManager
import com.melrotor.android.backup.BackupScheduler
import com.melrotor.android.data.local.MelroTorDatabase
import com.melrotor.android.data.local.ProfileRepository
import com.melrotor.android.data.settings.SettingsRepository
import com.melrotor.android.diagnostics.CrashReporter
import com.melrotor.android.diagnostics.DeviceDiagnostics
import com.melrotor.android.diagnostics.StructuredLogger
import com.melrotor.android.network.MelroTorApiClient
import com.melrotor.android.scan.ExperimentalMeasurementEngine
import com.melrotor.android.scan.PoseFrameAnalyzer
import com.melrotor.android.scan.ScanSessionStore
import com.melrotor.android.security.AppLockManager
import com.melrotor.android.security.BiometricGate
import com.melrotor.android.security.ClientEncryption
import com.melrotor.android.security.PrivateVault
import com.melrotor.android.sync.ProfileSyncSerialExecutor
import com.melrotor.android.sync.RemoteMaintenanceTelemetry
import com.melrotor.android.sync.SyncScheduler
import com.melrotor.android.domain.BackupReceipt
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.network.ApiResult
import com.melrotor.android.security.EnrollmentCredentials
import com.melrotor.android.sync.ProfileRecoveryResult
import com.melrotor.android.sync.ProfileRecoverySnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import com.melrotor.android.vision.ScanVisionCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import com.melrotor.android.data.settings.unitSystem
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.ScanStatus
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.TimelineKind
import com.melrotor.android.scan.calibration.CalibrationCaptureAsset
import com.melrotor.android.scan.calibration.CalibrationCaptureAssetIdentity
import com.melrotor.android.scan.calibration.CalibrationSessionDiagnostics
import com.melrotor.android.scan.calibration.CalibrationStep
import com.melrotor.android.scan.calibration.DiagnosticEventInput
import com.melrotor.android.scan.calibration.PersonalCalibrationEngineV8
import com.melrotor.android.scan.calibration.PersonalCalibrationStore
import com.melrotor.android.scan.verification.MeasurementVerification
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.time.Instant

/** The app's shared objects, built once by [MelroTorApplication]. */
class AppContainer(context: Context) {
    /**
     * The application context is kept rather than the one passed in, so a long-lived container
     * never holds an activity.
     */
    private val appContext = context.applicationContext

    /**
     * One Json instance is shared by the repositories, logger, diagnostics, encryption, backup and
     * API client; ignoreUnknownKeys lets payloads with extra fields decode, and encodeDefaults
     * writes fields even when they equal their defaults.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * SupervisorJob keeps one failing child from cancelling the scope or its other children.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each migration step up to version 6 must stay listed, because no destructive fallback is set
     * and Room refuses to open a stored database it has no migration path for.
     */
    internal val database: MelroTorDatabase = Room.databaseBuilder(appContext, MelroTorDatabase::class.java, DATABASE_NAME)
        .addMigrations(
            MelroTorDatabase.MIGRATION_1_2,
            MelroTorDatabase.MIGRATION_2_3,
            MelroTorDatabase.MIGRATION_3_4,
            MelroTorDatabase.MIGRATION_4_5,
            MelroTorDatabase.MIGRATION_5_6,
        )
        .build()
    val dao = database.melroTorDao()

    val settings = SettingsRepository(appContext)
    val profiles = ProfileRepository(dao, json)
    val vault = PrivateVault(appContext)
    val logger = StructuredLogger(appContext, json)
    val crashReporter = CrashReporter(appContext, logger)
    val diagnostics = DeviceDiagnostics(appContext, json)
    val clientEncryption = ClientEncryption(appContext, json)
    val api = MelroTorApiClient(json, clientEncryption)
    val appLock = AppLockManager(appContext)
    val biometricGate = BiometricGate(appContext)
    val backupManager = BackupManager(appContext, vault, json)
    val backupScheduler = BackupScheduler(appContext)
    val syncScheduler = SyncScheduler(appContext)
    internal val telemetry = RemoteMaintenanceTelemetry(appContext)
    /**
     * Shared by syncProfile and recoverExistingProfile, so both flows go through the same
     * executor.
     */
    internal val syncExecutor = ProfileSyncSerialExecutor()
    internal val scanVision = ScanVisionCoordinator(appContext, logger)
    val scanSessionStore = ScanSessionStore(appContext)
    val poseAnalyzer = PoseFrameAnalyzer(appContext)
    val measurementEngine = ExperimentalMeasurementEngine()

    /** The backend the app talks to: BuildConfig.DEFAULT_API_URL unless the `melrotor.api.url` setting points elsewhere. */
    val apiBaseUrl: String get() = System.getProperty("melrotor.api.url") ?: BuildConfig.DEFAULT_API_URL

    // ---- backup ----
    fun scheduleBackup() {
        // Launched in the application scope so callers such as Application.onCreate return at
        // once; when backup is disabled nothing is scheduled.
        applicationScope.launch {
            if (settings.settings.first().backupEnabled) backupScheduler.schedulePeriodic()
        }
    }

    /** Same steps as BackupWorker, run once in place; true when the written backup verified. */
    suspend fun runVerifiedBackup(): Boolean = withContext(Dispatchers.IO) {
        // Set before any work so the shown state reads as running while the backup is in progress.
        settings.setBackupState("Backup running")
        try {
            // An unverified receipt is turned into an exception so the catch below records "Backup
            // needs attention" and returns false instead of reporting success.
            val receipt = backupManager.createAndVerify()
            if (!receipt.verified) throw IllegalStateException("backup_verification_failed")
            // The receipt's JSON is stored with the state so the last verified backup can be shown
            // later.
            settings.setBackupState(
                "Verified ${receipt.createdAt}",
                json.encodeToString(BackupReceipt.serializer(), receipt),
            )
            logger.event("info", "backup", "backup_verified", "Local encrypted backup verified.")
            // The timeline entry is added only when a profile is selected; with none selected the
            // backup still counts as verified.
            settings.settings.first().selectedProfileId?.let {
                profiles.addTimeline(TimelineEvent(profileId = it, kind = TimelineKind.BACKUP, title = "Backup verified", detail = "Local encrypted backup ${receipt.id}"))
            }
            true
        } catch (error: CancellationException) {
            // Rethrown so a cancelled coroutine is not recorded as a failed backup.
            throw error
        } catch (error: Throwable) {
            settings.setBackupState("Backup needs attention")
            // Falls back to the exception's class name when it has no message.
            logger.event("error", "backup", "backup_failed", error.message ?: error::class.java.simpleName)
            false
        }
    }

    // ---- sync, remote commands, recovery, account ----
    /**
     * Pushes the profile's queued change as an encrypted record (after enrolling, registering this
     * device and uploading photos the backend lacks). True when nothing is queued or the push was
     * confirmed; a failed push stays queued and, when [scheduleRetry], the sync worker retries it.
     */
    suspend fun syncProfile(profileId: String, scheduleRetry: Boolean = true): Boolean {
        // The push runs inside syncExecutor; only the outcome decides whether a retry is
        // scheduled.
        val synced = syncExecutor.run { pushQueuedProfile(profileId) }
        // A retry is scheduled only for a failed push when the caller asked for one; the forceSync
        // remote command passes false and reports the outcome itself.
        if (!synced && scheduleRetry) syncScheduler.runSoon()
        return synced
    }

    private suspend fun pushQueuedProfile(profileId: String): Boolean {
        // With nothing queued for the profile there is nothing to push, so this counts as synced.
        val item = profiles.pendingProfileSync(profileId) ?: return true
        // failure is null on success, otherwise a code: the enrollment failure code, pushProfile's
        // code, or "sync_" plus the exception class, for example "sync_IOException".
        val failure = try {
            when (val enrolled = enroll()) {
                is ApiResult.Failure -> enrolled.code
                is ApiResult.Success -> pushProfile(item.payload.profile, item.payload.unitSystem, enrolled.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "sync_${e.javaClass.simpleName}"
        }
        if (failure == null) {
            // Only a confirmed push acknowledges the queued item.
            profiles.acknowledgeProfileSync(item)
            settings.setSyncState("Synced")
        } else {
            // On failure the item is marked with its code, the failure goes to telemetry and the
            // sync state shows the code.
            profiles.markProfileSyncFailed(item, failure)
            telemetry.recordSyncFailure(profileId, failure)
            settings.setSyncState("Sync failed ($failure) — will retry")
        }
        return failure == null
    }

    /**
     * Enrollment sends this device's registration built from the last stored sync and backup
     * states.
     */
    private suspend fun enroll(): ApiResult<EnrollmentCredentials> {
        val state = settings.settings.first()
        return api.ensureEnrollment(apiBaseUrl, diagnostics.registration(state.lastSyncState, state.lastBackupState))
    }

    /** Returns null on success, else the failure code. */
    private suspend fun pushProfile(profile: Profile, units: UnitSystem, credentials: EnrollmentCredentials): String? {
        // The same registration is built again here and extended with telemetry capabilities
        // derived from the profile and the count of pending syncs.
        val state = settings.settings.first()
        val device = diagnostics.registration(state.lastSyncState, state.lastBackupState)
        val advertised = device.copy(capabilities = device.capabilities + telemetry.capabilities(profile, profiles.pendingSyncCount()))
        (api.registerDevice(apiBaseUrl, profile.displayName, advertised, credentials) as? ApiResult.Failure)?.let { return it.code }
        // Photos are read once and reused for the asset check, the uploads and the final profile
        // push.
        val photos = profiles.photos(profile.id).first()
        // Asks the backend which of these photo ids it already holds; a failure stops the push
        // with its code.
        val existing = when (val result = api.existingScanAssetIds(apiBaseUrl, credentials.profileId, photos, credentials)) {
            is ApiResult.Failure -> return result.code
            is ApiResult.Success -> result.value
        }
        // Uploads only photos the backend lacks whose encrypted file still exists in the vault;
        // each is decrypted from the vault and re-encrypted for upload, and the first failed
        // upload returns its code, leaving earlier uploads in place.
        for (photo in photos.filter { it.id !in existing && vault.photoExists(it.encryptedRelativePath) }) {
            val upload = clientEncryption.encryptScanAsset(
                credentials.profileId, credentials.accountId, photo, vault.decryptPhoto(photo.encryptedRelativePath),
                credentials.ownerRecoveryRecipient, credentials.deviceId, System.currentTimeMillis(),
            )
            (api.uploadScanAsset(apiBaseUrl, credentials.profileId, upload, credentials) as? ApiResult.Failure)?.let { return it.code }
        }
        // Measurements, scans and the timeline are snapshotted once, so a retried push sends the
        // same data as the first.
        val measurements = profiles.measurements(profile.id).first()
        val scans = profiles.scans(profile.id).first()
        val timeline = profiles.timeline(profile.id).first()
        // A local function keeps both push attempts identical apart from the minimum revision.
        suspend fun push(minimumRevision: Long?) =
            api.syncProfile(apiBaseUrl, profile, measurements, scans, photos, timeline, credentials, units, minimumRevision)
        // The first attempt uses the revision telemetry holds for this profile.
        var result = push(telemetry.backendRevision(profile.id))
        // A stale revision: learn the stored one and push once more above it.
        if (result is ApiResult.Failure && result.code == "http_409") {
            // If refreshing the revision fails, result keeps the 409 failure and "http_409" is
            // returned; a second 409 after the retry is returned as is.
            val current = api.refreshAuthorizedProfileRevision(apiBaseUrl, credentials.profileId, credentials)
            if (current is ApiResult.Success) result = push(current.value)
        }
        // A confirmed push records its result with telemetry before returning null.
        return when (result) {
            is ApiResult.Failure -> result.code
            is ApiResult.Success -> null.also { telemetry.recordSyncSuccess(profile, result.value) }
        }
    }

    /**
     * Polls the backend's maintenance commands for this device, runs each (forceSync,
     * safeDiagnostics, updateCheck) and acknowledges it: received, running, then completed or failed.
     */
    suspend fun processRemoteCommands(profileId: String) {
        // Returns quietly when the profile is missing, no enrollment is stored or the command list
        // cannot be fetched.
        val profile = profiles.getProfile(profileId) ?: return
        val credentials = clientEncryption.enrollment() ?: return
        val commands = (api.pendingRemoteCommands(apiBaseUrl, credentials) as? ApiResult.Success)?.value ?: return
        for (command in commands) {
            // "received" is acknowledged before "running"; any stops at the first failed
            // acknowledgement, so if "received" fails "running" is never sent and the command is
            // skipped without a final acknowledgement.
            if (listOf("received", "running").any { api.acknowledgeRemoteCommand(apiBaseUrl, credentials, command.id, it) is ApiResult.Failure }) continue
            // An exception from a command is reported as a failed outcome with code
            // command_exception and the exception class as message, and the loop moves on to the
            // next command.
            val outcome = try {
                runRemoteCommand(command.command, profile)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                RemoteCommandOutcome(false, emptyMap(), "command_exception", e.javaClass.simpleName)
            }
            // The final acknowledgement's result is not checked.
            api.acknowledgeRemoteCommand(
                apiBaseUrl, credentials, command.id, if (outcome.succeeded) "completed" else "failed",
                outcome.result, outcome.failureCode, outcome.failureMessage,
            )
        }
    }

    /**
     * Unknown command names are reported back as unsupported_command with the name as the message.
     */
    private suspend fun runRemoteCommand(command: String, profile: Profile): RemoteCommandOutcome = when (command) {
        "forceSync" -> {
            // Units come from the stored setting, with METRIC when it is missing or unreadable.
            val units = UnitSystem.fromStored(settings.settings.first().units) ?: UnitSystem.METRIC
            // The profile is queued first so the sync below has something to push even when
            // nothing was pending.
            profiles.enqueueProfileSync(profile.id, units)
            // scheduleRetry is false, so a failed forced sync is reported to the backend instead
            // of being retried by the worker.
            val synced = syncProfile(profile.id, false)
            RemoteCommandOutcome(synced, mapOf("synced" to synced.toString()), if (synced) null else "sync_failed")
        }
        "safeDiagnostics" -> RemoteCommandOutcome(
            true,
            telemetry.diagnosticSummary(
                profile, profiles.pendingSyncCount(), profiles.scans(profile.id).first().size,
                profiles.photos(profile.id).first().size, profiles.measurements(profile.id).first().size,
                workerState = "running", authenticationState = "enrolled",
            ),
        )
        "updateCheck" -> RemoteCommandOutcome(true, withContext(Dispatchers.IO) { MelroTorUpdateChecker.checkNow(appContext) })
        else -> RemoteCommandOutcome(false, emptyMap(), "unsupported_command", command)
    }

    /**
     * Adopts an earlier installation's device id, enrolls under it, downloads and decrypts the
     * profile snapshot and its scan photos, and restores them into the (empty) local database.
     */
    suspend fun recoverExistingProfile(deviceId: String): ProfileRecoveryResult = syncExecutor.run {
        // Every failure result carries its code both as the code and inside the message.
        fun failed(code: String) = ProfileRecoveryResult(false, code, "Profile recovery failed ($code).")
        // Recovery only restores into a database with no profiles, so restored data is never
        // merged with local data.
        if (profiles.profileCount() != 0) return@run failed("recovery_requires_empty_database")
        try {
            // The earlier device id is claimed before enrolling, so the enrollment below is made
            // as that device.
            diagnostics.claimAuthorizedRecoveryDeviceId(deviceId)
            // An enrollment made under another device id does not authorize this one.
            if (clientEncryption.storedEnrollment()?.deviceId?.equals(deviceId, ignoreCase = true) == false) clientEncryption.clearEnrollment()
            // Failure codes from enrollment, the profile download and the manifest listing are
            // returned unchanged.
            val credentials = when (val enrolled = enroll()) {
                is ApiResult.Failure -> return@run failed(enrolled.code)
                is ApiResult.Success -> enrolled.value
            }
            val plaintext = when (val result = api.downloadAuthorizedProfile(apiBaseUrl, credentials.profileId, credentials)) {
                is ApiResult.Failure -> return@run failed(result.code)
                is ApiResult.Success -> result.value
            }
            val manifests = when (val result = api.authorizedScanAssetManifests(apiBaseUrl, credentials.profileId, credentials)) {
                is ApiResult.Failure -> return@run failed(result.code)
                is ApiResult.Success -> result.value
            }
            // A snapshot that does not decode for this profile and account, or cannot take the
            // backend's asset manifests, fails as recovery_snapshot_invalid before anything is
            // written.
            val recovered = ProfileRecoverySnapshot.decode(json, plaintext, credentials.profileId, credentials.accountId)
                ?.let { ProfileRecoverySnapshot.withAuthoritativeAssetManifests(it, manifests, credentials.profileId, credentials.accountId) }
                ?: return@run failed("recovery_snapshot_invalid")
            // A photo whose download fails is dropped rather than failing the recovery; each
            // downloaded photo is encrypted into the local vault, and its row points at the new
            // file and ciphertext hash.
            val restored = recovered.remotePhotos.mapNotNull { photo ->
                val bytes = (api.downloadScanAsset(apiBaseUrl, photo.profileId, photo.scanId, photo.id, credentials) as? ApiResult.Success)?.value
                    ?: return@mapNotNull null
                val written = vault.encryptPhoto(photo.profileId, photo.scanId, photo.id, photo.angle.name, bytes)
                VaultPhoto(photo.id, photo.profileId, photo.scanId, photo.angle, written.relativePath, written.ciphertextSha256, photo.createdAt)
            }
            // The restored profile becomes the selected one; the message counts photos against the
            // snapshot, for example "12 scans, 3 of 4 photos".
            profiles.restoreAuthorizedProfile(recovered.copy(restoredPhotos = restored))
            settings.selectProfile(recovered.profile.id)
            ProfileRecoveryResult(
                true, "recovered", "Profile recovered: ${recovered.scans.size} scans, ${restored.size} of ${recovered.remotePhotoCount} photos.",
                recovered.profile.id, recovered.scans.size, recovered.measurements.size, recovered.remotePhotoCount,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception becomes "recovery_" plus its class name.
            failed("recovery_${e.javaClass.simpleName}")
        }
    }

    /** Deletes the backend account of the stored enrollment; the caller then wipes local data. */
    suspend fun deleteAccount(profile: Profile): ApiResult<Unit> = api.deleteAccount(apiBaseUrl, profile)

    // ---- scan and calibration diagnostics ----
    internal val personalCalibrationStore = PersonalCalibrationStore(appContext)
    /** Serializes read-modify-write of a scan row's diagnosticJson; a calibration session is the row keyed by its id. */
    private val diagnosticLock = Mutex()

    /** Saves the scan as given, with the event added to the diagnostic record already stored for it. */
    suspend fun recordNormalScanDiagnostic(scan: ScanRecord, event: DiagnosticEventInput) = diagnosticLock.withLock {
        // The diagnostic record is read from the stored row, not taken from the scan passed in.
        val existing = profiles.scanRecord(scan.id)?.diagnosticJson
        // A blank session type means no record exists yet, so a new scan record is started with
        // the event; otherwise the event is appended.
        val updated = if (CalibrationSessionDiagnostics.sessionType(existing).isBlank()) {
            CalibrationSessionDiagnostics.startScan(existing, scan.id, scan.profileId, scan.createdAt, event)
        } else {
            CalibrationSessionDiagnostics.appendScanEvent(existing, scan.id, event)
        }
        // Every field other than diagnosticJson comes from the caller's scan and replaces the
        // stored row's values.
        profiles.saveScan(scan.copy(diagnosticJson = updated))
    }

    /** Records the scan's camera geometry against the calibration's; diagnostic only. */
    suspend fun recordNormalScanGeometry(scan: ScanRecord, deviceCamera: JSONObject?, scanGeometry: Map<ScanAngle, JSONObject?>) =
        diagnosticLock.withLock {
            // Falls back to the given scan when no row is stored, and otherwise keeps the stored
            // row's other fields.
            val stored = profiles.scanRecord(scan.id) ?: scan
            val updated = CalibrationSessionDiagnostics.recordScanGeometry(stored.diagnosticJson, scan.id, deviceCamera, scanGeometry)
            profiles.saveScan(stored.copy(diagnosticJson = updated))
        }

    /** Copies the tape comparison just stored with the profile's calibration into the session record and queues sync. */
    suspend fun recordCalibrationTapeComparison(
        profile: Profile,
        sessionId: String,
        measurementName: String,
        tapeValue: Double,
        units: UnitSystem,
    ) {
        // The comparison must already be in the stored calibration; the last one with this name is
        // used, and without one nothing is recorded or queued.
        val comparison = personalCalibrationStore.load(profile.id)?.let { MeasurementVerification.tapeComparisons(it) }
            ?.lastOrNull { it.measurementName == measurementName } ?: return
        val event = DiagnosticEventInput(
            "TAPE_COMPARISON_RECORDED", "VERIFICATION", stage = "tape_comparison", status = "RECORDED",
            metrics = mapOf("measurementName" to measurementName, "tapeValue" to tapeValue, "units" to units.name),
        )
        // The comparison replaces any earlier one for the same measurement in the session's
        // verification data.
        updateSessionVerification(profile, sessionId, units, event) { MeasurementVerification.addOrReplaceTape(it, comparison) }
    }

    /**
     * The sync queued afterwards uses the current units setting, since no units are passed in.
     */
    suspend fun deleteCalibrationTapeComparison(profile: Profile, sessionId: String, measurementName: String) {
        val event = DiagnosticEventInput(
            "TAPE_COMPARISON_DELETED", "VERIFICATION", stage = "tape_comparison", status = "DELETED",
            metrics = mapOf("measurementName" to measurementName),
        )
        updateSessionVerification(profile, sessionId, settings.settings.first().unitSystem, event) {
            MeasurementVerification.deleteTape(it, measurementName)
        }
    }

    /**
     * Unlike the normal-scan path, the session row is created when missing, as a PROCESSING row
     * dated sessionCreatedAt.
     */
    suspend fun recordCalibrationDiagnosticEvent(profile: Profile, sessionId: String, sessionCreatedAt: String, event: DiagnosticEventInput) =
        updateCalibrationSession(profile, sessionId, sessionCreatedAt) { existing ->
            if (CalibrationSessionDiagnostics.sessionType(existing).isBlank()) {
                CalibrationSessionDiagnostics.startCalibration(existing, sessionId, profile.id, sessionCreatedAt, event)
            } else {
                CalibrationSessionDiagnostics.appendCalibrationEvent(existing, sessionId, event)
            }
        }

    /** Records the capture, encrypts it into the vault under the session, verifies it and marks it persisted. */
    suspend fun persistCalibrationCapture(
        profile: Profile,
        sessionId: String,
        sessionCreatedAt: String,
        step: CalibrationStep,
        captureAttemptId: Long,
        jpegBytes: ByteArray,
    ): CalibrationCaptureAsset {
        // recordCalibrationCaptureOutcome derives the asset id again from the same session, step
        // and attempt id.
        val asset = CalibrationCaptureAssetIdentity.forAttempt(sessionId, step, captureAttemptId)
        // The capture is recorded in the session before the file is written, so the attempt is on
        // record even if writing fails.
        updateCalibrationSession(profile, sessionId, sessionCreatedAt) {
            CalibrationSessionDiagnostics.addCapture(it, sessionId, profile.id, sessionCreatedAt, asset)
        }
        // vault.verify must accept the written file or check throws with the view id; the
        // exception reaches the caller, and then no photo row is saved and the capture is not
        // marked persisted.
        val written = withContext(Dispatchers.IO) {
            vault.encryptPhoto(profile.id, sessionId, asset.assetId, asset.remoteAngle.name, jpegBytes).also {
                check(vault.verify(it.relativePath)) { "vault_verification_failed_${asset.viewId}" }
            }
        }
        // The photo row uses the session id as its scan id, which is how recovery later matches
        // captures to sessions.
        profiles.savePhoto(
            VaultPhoto(
                id = asset.assetId,
                profileId = profile.id,
                scanId = sessionId,
                angle = asset.remoteAngle,
                encryptedRelativePath = written.relativePath,
                ciphertextSha256 = written.ciphertextSha256,
                createdAt = asset.capturedAt,
            ),
        )
        // Marked persisted only after the file was verified and its row saved.
        updateCalibrationSession(profile, sessionId, sessionCreatedAt) {
            CalibrationSessionDiagnostics.markCapturePersisted(it, sessionId, asset.assetId)
        }
        return asset
    }

    /**
     * With a null creation time, a missing session row would be created dated now.
     */
    suspend fun markCalibrationCaptureRecoveryStarted(profile: Profile, recovery: PendingCalibrationCaptureRecovery) =
        updateCalibrationSession(profile, recovery.sessionId, null) {
            CalibrationSessionDiagnostics.markCaptureRecoveryStarted(it, recovery.sessionId, recovery.photo.id)
        }

    suspend fun recordCalibrationCaptureOutcome(
        profile: Profile,
        sessionId: String,
        step: CalibrationStep,
        attemptId: Long,
        accepted: Boolean,
        rejectionReason: String?,
        metadata: Map<String, Any?>,
    ) = updateCalibrationSession(profile, sessionId, null) {
        // Rebuilds the asset id from the attempt, so it matches the id addCapture recorded.
        val assetId = CalibrationCaptureAssetIdentity.forAttempt(sessionId, step, attemptId).assetId
        CalibrationSessionDiagnostics.recordCaptureOutcome(it, sessionId, assetId, accepted, rejectionReason, metadata)
    }

    /** Captures stored in the vault whose session never recorded an outcome, except those already given up. */
    suspend fun pendingCalibrationCaptureRecoveries(profile: Profile): List<PendingCalibrationCaptureRecovery> {
        // Photos are indexed by id so each pending capture finds its row in one lookup.
        val photos = profiles.photos(profile.id).first().associateBy { it.id }
        // Only rows whose diagnostic session type is CALIBRATION are searched.
        return profiles.scans(profile.id).first()
            .filter { CalibrationSessionDiagnostics.sessionType(it.diagnosticJson) == "CALIBRATION" }
            .flatMap { session ->
                val captures = JSONObject(session.diagnosticJson ?: "{}").optJSONArray("captures")
                // Asset ids whose capture is in state UNRECOVERABLE or OWNER_INTERVENTION; a
                // session with no captures array gives none.
                val givenUp = (0 until (captures?.length() ?: 0)).mapNotNull { captures?.optJSONObject(it) }
                    .filter { it.optString("recoveryState") in setOf("UNRECOVERABLE", "OWNER_INTERVENTION") }
                    .map { it.optString("assetId") }
                // A pending attempt is dropped when its view id names no step, its photo row is
                // missing, its vault file is gone, or it was given up.
                CalibrationSessionDiagnostics.pendingCaptureAttempts(session.diagnosticJson).mapNotNull { pending ->
                    val step = CalibrationStep.entries.firstOrNull { it.eventName == pending.viewId }
                    val photo = photos[pending.assetId]?.takeIf { vault.photoExists(it.encryptedRelativePath) }
                    if (step == null || photo == null || pending.assetId in givenUp) null
                    else PendingCalibrationCaptureRecovery(session.id, step, pending.attemptId, photo)
                }
            }
    }

    /**
     * The failure is recorded with recoverable = false.
     */
    suspend fun recordCalibrationCaptureRecoveryFailure(profile: Profile, recovery: PendingCalibrationCaptureRecovery, failureReason: String) =
        updateCalibrationSession(profile, recovery.sessionId, null) {
            CalibrationSessionDiagnostics.recordCaptureRecoveryFailure(it, recovery.sessionId, recovery.photo.id, failureReason, recoverable = false)
        }

    /** Ends the session row: CALIBRATION_COMPLETED when the record was saved, FAILED_DIAGNOSTIC otherwise. */
    suspend fun completeCalibrationSession(
        profile: Profile,
        sessionId: String,
        calibration: PersonalCalibrationEngineV8.CalibrationResult?,
        saved: Boolean,
    ) = diagnosticLock.withLock {
        // Nothing happens when the session row is missing or belongs to another profile.
        val session = profiles.scanRecord(sessionId)?.takeIf { it.profileId == profile.id } ?: return@withLock
        val status = if (saved) ScanStatus.CALIBRATION_COMPLETED else ScanStatus.FAILED_DIAGNOSTIC
        // The record is completed with the calibration when one exists, otherwise ended with
        // calibration_finalize_failed, whatever saved is; only the status depends on saved.
        val json = if (calibration != null) CalibrationSessionDiagnostics.complete(session.diagnosticJson, status.name, calibration)
            else CalibrationSessionDiagnostics.terminalFailure(session.diagnosticJson, sessionId, "calibration_finalize_failed")
        profiles.saveScan(session.copy(status = status, diagnosticJson = json))
    }

    /**
     * Creates a PROCESSING row for a missing session, dated sessionCreatedAt or now; the update
     * runs inside the lock and must not call another locked method here, because a kotlinx Mutex
     * is not reentrant and would deadlock.
     */
    private suspend fun updateCalibrationSession(profile: Profile, sessionId: String, sessionCreatedAt: String?, update: (String?) -> String) {
        diagnosticLock.withLock {
            val session = profiles.scanRecord(sessionId) ?: ScanRecord(
                id = sessionId,
                profileId = profile.id,
                createdAt = sessionCreatedAt ?: Instant.now().toString(),
                status = ScanStatus.PROCESSING,
            )
            profiles.saveScan(session.copy(diagnosticJson = update(session.diagnosticJson)))
        }
    }

    private suspend fun updateSessionVerification(
        profile: Profile,
        sessionId: String,
        units: UnitSystem,
        event: DiagnosticEventInput,
        change: (JSONObject) -> Unit,
    ) {
        diagnosticLock.withLock {
            // The return leaves the whole function, so a missing or foreign session also skips the
            // sync enqueue below.
            val session = profiles.scanRecord(sessionId)?.takeIf { it.profileId == profile.id } ?: return
            // change edits the parsed record in place before the event is appended to its
            // serialized form.
            val root = JSONObject(session.diagnosticJson ?: "{}").also(change)
            val updated = CalibrationSessionDiagnostics.appendCalibrationEvent(root.toString(), sessionId, event)
            profiles.saveScan(session.copy(diagnosticJson = updated))
        }
        // Queued after the lock is released, so the sync enqueue never holds up other diagnostic
        // writers.
        profiles.enqueueProfileSync(profile.id, units)
    }

    companion object {
        /**
         * File name of the Room database opened above.
         */
        const val DATABASE_NAME = "melrotor.db"
    }
}
