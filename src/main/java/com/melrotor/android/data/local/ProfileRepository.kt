/*
 * Maps stored DAO rows to domain profiles, scans, measurements, photos and timeline events, and
 * back again. It exposes them as flows and suspend reads. Each change to a profile goes to a
 * single DAO call together with a timeline row and a sync outbox item built by ProfileSyncOutbox.
 * Outbox items are read back, marked failed or acknowledged only while their stored payload still
 * matches the one that was attempted. The extension functions at the end store enums by name and
 * confidence snapshots as JSON.
 */
package com.melrotor.android.data.local

import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ProfileRules
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.ScanStatus
import com.melrotor.android.domain.ScanWeightRules
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.FormulaSex
import com.melrotor.android.domain.MeasurementSource
import com.melrotor.android.domain.ScanConfidence
import com.melrotor.android.domain.TimelineKind
import com.melrotor.android.sync.PendingProfileSyncItem
import com.melrotor.android.sync.ProfileSyncOutbox
import com.melrotor.android.sync.RecoveredProfileState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Random UUID text, used as the id of each timeline event this repository creates.
 */
private fun newId(): String = UUID.randomUUID().toString()
/**
 * ISO-8601 UTC instant with the fraction removed, so the profile, its event and its outbox item
 * can share one whole-second string.
 */
private fun nowIsoSecond(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/**
 * Needs the injected Json to encode scan confidence and to build and decode outbox payloads.
 */
class ProfileRepository(
    private val dao: MelroTorDao,
    private val json: Json,
) {
    fun profiles(): Flow<List<Profile>> = dao.observeProfiles().map { rows -> rows.map(ProfileEntity::toDomain) }
    fun profile(id: String): Flow<Profile?> = dao.observeProfile(id).map { it?.toDomain() }
    suspend fun getProfile(profileId: String): Profile? = dao.profile(profileId)?.toDomain()
    suspend fun firstProfile(): Profile? = dao.firstProfile()?.toDomain()
    suspend fun profileCount(): Int = dao.profileCount()
    fun timeline(profileId: String): Flow<List<TimelineEvent>> = dao.observeTimeline(profileId).map { rows -> rows.map(TimelineEntity::toDomain) }
    // Scan rows go through scanToDomain, which rebuilds the angle set from CSV and decodes the
    // confidence JSON.
    fun scans(profileId: String): Flow<List<ScanRecord>> = dao.observeScans(profileId).map { rows -> rows.map { scanToDomain(it) } }
    fun measurements(profileId: String): Flow<List<Measurement>> = dao.observeMeasurements(profileId).map { rows -> rows.map(MeasurementEntity::toDomain) }
    fun photos(profileId: String): Flow<List<VaultPhoto>> = dao.observePhotos(profileId).map { rows -> rows.map(VaultPhotoEntity::toDomain) }
    suspend fun addTimeline(event: TimelineEvent) { dao.insertTimeline(event.toEntity()) }
    suspend fun saveScan(scan: ScanRecord) { dao.upsertScan(scan.toEntity(json)) }
    suspend fun scanRecord(scanId: String): ScanRecord? = dao.scan(scanId)?.let(::scanToDomain)
    suspend fun saveMeasurements(values: List<Measurement>) { dao.upsertMeasurements(values.map(Measurement::toEntity)) }
    suspend fun savePhoto(photo: VaultPhoto) { dao.upsertPhoto(photo.toEntity()) }

    // A missing profile throws IllegalStateException("profile_not_found") before anything is
    // written; the outbox payload comes from the stored profile, not from the scan.
    suspend fun saveScanAndEnqueue(scan: ScanRecord, units: UnitSystem) {
        val profile = dao.profile(scan.profileId)?.toDomain() ?: error("profile_not_found")
        dao.upsertScanAndEnqueue(
            scan.toEntity(json),
            ProfileSyncOutbox.create(profile, units, json),
        )
    }

    // Same lookup and failure as saveScanAndEnqueue, with the photo row passed to the same DAO
    // call.
    suspend fun saveScanPhotoAndEnqueue(scan: ScanRecord, photo: VaultPhoto, units: UnitSystem) {
        val profile = dao.profile(scan.profileId)?.toDomain() ?: error("profile_not_found")
        dao.upsertScanPhotoAndEnqueue(
            scan.toEntity(json),
            photo.toEntity(),
            ProfileSyncOutbox.create(profile, units, json),
        )
    }

    // require throws IllegalArgumentException when validateBaseline reports any issue; the saved
    // copy always has onboardingComplete set, and its updatedAt is reused as the event time and
    // the outbox queuedAt.
    suspend fun createBaseline(draft: Profile, units: UnitSystem = UnitSystem.METRIC): Profile {
        require(ProfileRules.validateBaseline(draft.displayName, draft.heightCm, draft.startingWeightKg).isEmpty())
        val saved = draft.copy(onboardingComplete = true, updatedAt = nowIsoSecond())
        val event = TimelineEntity(
            newId(), saved.id, saved.updatedAt,
            "PROFILE_CREATED", "Starting profile saved",
            "Starting height and weight were saved as the baseline.",
        )
        dao.createProfileWithTimeline(
            saved.toEntity(),
            event,
            ProfileSyncOutbox.create(saved, units, json, queuedAt = saved.updatedAt),
        )
        return saved
    }

    // Records failed diagnostic sessions found on disk that are not stored as scans yet.
    suspend fun ingestFailedDiagnostic(directory: File, profileId: String, units: UnitSystem): Int {
        // listFiles gives null for a non-directory or an I/O error; orEmpty turns that into zero
        // children, so the method then returns 0.
        val children = directory.listFiles()?.filter { it.isDirectory }.orEmpty()
        var inserted = 0
        for (child in children) {
            val descriptor = File(child, "diagnostic.json")
            // A missing, unreadable or malformed diagnostic.json skips that folder without failing
            // the whole pass.
            val root = runCatching { JSONObject(descriptor.readText()) }.getOrNull() ?: continue
            // optString returns an empty string for an absent key, so a descriptor without status
            // or profileId never matches.
            if (root.optString("status") != "FAILED_DIAGNOSTIC" ||
                root.optString("profileId") != profileId
            ) {
                continue
            }

            // A blank or absent sessionId falls back to the folder name, which becomes the scan
            // id.
            val sessionId = root.optString("sessionId").ifBlank { child.name }
            // Skipping ids that already have a scan makes repeat runs insert nothing twice.
            if (dao.scan(sessionId) != null) continue
            // Plain saveScan adds no outbox item per scan; every ScanAngle entry is recorded as
            // captured, and createdAt is an empty string when the descriptor has none.
            saveScan(
                ScanRecord(
                    id = sessionId,
                    profileId = profileId,
                    createdAt = root.optString("createdAt"),
                    status = ScanStatus.FAILED_DIAGNOSTIC,
                    capturedAngles = ScanAngle.entries.toSet(),
                    errorCode = "FAILED_DIAGNOSTIC",
                ),
            )
            inserted++
        }
        // One profile sync is enqueued after the loop, and only if at least one scan was added.
        if (inserted > 0) {
            enqueueProfileSync(profileId, units)
        }
        return inserted
    }

    // Checks more than createBaseline does, and unlike it leaves onboardingComplete as the draft
    // has it.
    suspend fun updateBaseline(draft: Profile, units: UnitSystem = UnitSystem.METRIC): Profile {
        require(ProfileRules.validateBaseline(draft.displayName, draft.heightCm, draft.startingWeightKg).isEmpty())
        // Bounds are inclusive: 30.0 and 350.0 pass, 29.9 throws IllegalArgumentException.
        require(draft.currentWeightKg in 30.0..350.0)
        draft.waistAtBaselineCm?.let { require(it in 30.0..250.0) }
        // A date of birth, when given, must parse with LocalDate.parse, i.e. ISO form yyyy-MM-dd.
        draft.dateOfBirth?.let { require(runCatching { LocalDate.parse(it) }.isSuccess) }

        val saved = draft.copy(updatedAt = nowIsoSecond())
        val event = TimelineEntity(
            newId(), draft.id, saved.updatedAt,
            "CORRECTION", "Profile baseline updated",
            "Current profile values were corrected. Historical scan records were not changed.",
        )
        dao.updateProfileWithTimeline(
            saved.toEntity(),
            event,
            ProfileSyncOutbox.create(saved, units, json, queuedAt = saved.updatedAt),
        )
        return saved
    }

    // The range check runs before the profile lookup, so an out-of-range weight throws without
    // reading the database; starting weight stays unchanged.
    suspend fun recordWeight(profileId: String, weightKg: Double, units: UnitSystem = UnitSystem.METRIC): Profile {
        require(weightKg in 30.0..350.0)
        val profile = dao.profile(profileId)?.toDomain() ?: error("profile_not_found")
        val timestamp = nowIsoSecond()
        val updated = profile.copy(currentWeightKg = weightKg, updatedAt = timestamp)
        val event = TimelineEntity(
            newId(), profileId, timestamp,
            "WEIGHT", "Weight updated",
            "Current weight recorded.",
        )
        dao.updateProfileWithTimeline(
            updated.toEntity(),
            event,
            ProfileSyncOutbox.create(updated, units, json, queuedAt = timestamp),
        )
        return updated
    }

    suspend fun recordScanWeight(
        profileId: String,
        scanId: String,
        weightKg: Double,
        units: UnitSystem = UnitSystem.METRIC,
    ): Profile {
        // The profile and scan are both loaded first, so either missing throws its own error code
        // before the rules run.
        val profile = dao.profile(profileId)?.toDomain() ?: error("profile_not_found")
        val scan = dao.scan(scanId)?.let(::scanToDomain) ?: error("scan_not_found")
        val timestamp = nowIsoSecond()
        // ScanWeightRules.record decides whether the weight is accepted; a null result throws
        // "scan_weight_rejected" and nothing is written.
        val update = ScanWeightRules.record(profile, scan, weightKg, timestamp) ?: error("scan_weight_rejected")
        val profileEntity = update.profile.toEntity()
        // Throws IllegalArgumentException if the accepted scan somehow carries no weight.
        val savedWeightKg = requireNotNull(update.scan.weightKg)
        val event = TimelineEntity(
            newId(), profileId, timestamp,
            "WEIGHT", "Current weight updated after scan",
            "A voluntary weight was saved with this scan. Starting weight was unchanged.",
        )
        // The DAO gets the scan id and the weight rather than a whole scan entity, along with the
        // updated profile, event and outbox item.
        dao.recordScanWeightAndCurrentProfile(
            profileEntity,
            scanId,
            savedWeightKg,
            event,
            ProfileSyncOutbox.create(update.profile, units, json, queuedAt = timestamp),
        )
        return update.profile
    }

    suspend fun skipScanWeight(profileId: String, scanId: String) {
        // The profile and scan must both exist before the rules are consulted.
        val profile = dao.profile(profileId)?.toDomain() ?: error("profile_not_found")
        val scan = dao.scan(scanId)?.let(::scanToDomain) ?: error("scan_not_found")
        ScanWeightRules.skip(profile, scan)
        // The DAO reports how many rows it changed; anything other than exactly one throws
        // IllegalStateException, for example 0 when no prompt is pending for that scan and
        // profile.
        check(dao.dismissScanWeightPrompt(scanId, profileId) == 1) { "scan_weight_prompt_not_pending" }
    }

    // Rows that fail to decode are dropped from the result but are left in the outbox.
    suspend fun pendingProfileSyncs(): List<PendingProfileSyncItem> =
        dao.pendingSyncItems("profile_upsert")
            .mapNotNull { runCatching { ProfileSyncOutbox.decode(it, json) }.getOrNull() }

    // The row is looked up by the key ProfileSyncOutbox.queueId builds from the profile id; a
    // missing or undecodable row gives null.
    suspend fun pendingProfileSync(profileId: String): PendingProfileSyncItem? =
        dao.syncItem(ProfileSyncOutbox.queueId(profileId))?.let {
            runCatching { ProfileSyncOutbox.decode(it, json) }.getOrNull()
        }

    suspend fun enqueueProfileSync(
        profileId: String,
        units: UnitSystem,
    ): PendingProfileSyncItem? {
        // Returns null and enqueues nothing when the profile is absent.
        val profile = dao.profile(profileId)?.toDomain() ?: return null
        val item = ProfileSyncOutbox.create(profile, units, json)
        dao.enqueueSync(item)
        // Returns the decoded form of the item just written; unlike the pending readers, a decode
        // failure here is not caught.
        return ProfileSyncOutbox.decode(item, json)
    }

    // Marks the row failed only if its stored payload still equals item.payloadJson, so an item
    // re-queued with newer data is untouched and this returns false.
    suspend fun markProfileSyncFailed(
        item: PendingProfileSyncItem,
        errorCode: String,
    ): Boolean {
        val updatedAt = nowIsoSecond()
        return dao.markSyncFailed(
            id = item.queueId,
            expectedPayloadJson = item.payloadJson,
            attemptedAt = updatedAt,
            errorCode = errorCode,
        ) == 1
    }

    suspend fun acknowledgeProfileSync(item: PendingProfileSyncItem): Boolean {
        // A row that is already gone counts as acknowledged.
        val current = dao.syncItem(item.queueId) ?: return true
        // canAcknowledge compares the stored payload with the attempted one; when it says no, the
        // row is kept so the newer data still syncs.
        if (!ProfileSyncOutbox.canAcknowledge(
                storedPayloadJson = current.payloadJson,
                attemptedPayloadJson = item.payloadJson,
            )
        ) {
            return false
        }
        // The DAO delete is also conditioned on the payload, and only exactly one affected row
        // counts as success.
        return dao.acknowledgeSync(
            id = item.queueId,
            expectedPayloadJson = item.payloadJson,
        ) == 1
    }

    suspend fun pendingSyncCount(): Int = dao.pendingSyncCount()
    // Does nothing when no profile has that id.
    suspend fun deleteProfile(profileId: String) { dao.profile(profileId)?.let { dao.deleteProfile(it) } }
    // Converts every part of the recovered state with the mappers below and passes them all to one
    // DAO call; photos come from restoredPhotos.
    suspend fun restoreAuthorizedProfile(state: RecoveredProfileState) {
        dao.restoreAuthorizedProfile(
            profile = state.profile.toEntity(),
            scans = state.scans.map { scan -> scan.toEntity(json) },
            measurements = state.measurements.map(Measurement::toEntity),
            timeline = state.timeline.map(TimelineEvent::toEntity),
            photos = state.restoredPhotos.map(VaultPhoto::toEntity),
        )
    }
}

/**
 * An unknown stored formulaSex becomes null, while the other enum fields in this file throw on
 * unknown names.
 */
internal fun ProfileEntity.toDomain(): Profile = Profile(
    id = id,
    displayName = displayName,
    heightCm = heightCm,
    startingWeightKg = startingWeightKg,
    currentWeightKg = currentWeightKg,
    baselineCreatedAt = baselineCreatedAt,
    onboardingComplete = onboardingComplete,
    accountId = accountId,
    waistAtBaselineCm = waistAtBaselineCm,
    updatedAt = updatedAt,
    dateOfBirth = dateOfBirth,
    formulaSex = formulaSex?.let { value ->
        runCatching { FormulaSex.valueOf(value) }.getOrNull()
    },
)

/**
 * The display name is trimmed on write, so " A " is stored and read back as "A".
 */
internal fun Profile.toEntity(): ProfileEntity = ProfileEntity(
    id = id,
    displayName = displayName.trim(),
    heightCm = heightCm,
    startingWeightKg = startingWeightKg,
    currentWeightKg = currentWeightKg,
    baselineCreatedAt = baselineCreatedAt,
    onboardingComplete = onboardingComplete,
    accountId = accountId,
    waistAtBaselineCm = waistAtBaselineCm,
    updatedAt = updatedAt,
    dateOfBirth = dateOfBirth,
    formulaSex = formulaSex?.name,
)

internal fun Measurement.toEntity(): MeasurementEntity = MeasurementEntity(
    id = id,
    profileId = profileId,
    scanId = scanId,
    bodyArea = bodyArea.name,
    valueCm = valueCm,
    capturedAt = capturedAt,
    source = source.name,
    confidence = confidence,
    originalValueCm = originalValueCm,
    correctionReason = correctionReason,
)

/**
 * BodyArea.valueOf and MeasurementSource.valueOf throw IllegalArgumentException for names not in
 * the enums.
 */
internal fun MeasurementEntity.toDomain(): Measurement = Measurement(
    id = id,
    profileId = profileId,
    scanId = scanId,
    bodyArea = BodyArea.valueOf(bodyArea),
    valueCm = valueCm,
    capturedAt = capturedAt,
    source = MeasurementSource.valueOf(source),
    confidence = confidence,
    originalValueCm = originalValueCm,
    correctionReason = correctionReason,
)

internal fun VaultPhoto.toEntity(): VaultPhotoEntity = VaultPhotoEntity(
    id = id,
    profileId = profileId,
    scanId = scanId,
    angle = angle.name,
    encryptedRelativePath = encryptedRelativePath,
    ciphertextSha256 = ciphertextSha256,
    createdAt = createdAt,
)

internal fun VaultPhotoEntity.toDomain(): VaultPhoto = VaultPhoto(
    id = id,
    profileId = profileId,
    scanId = scanId,
    angle = ScanAngle.valueOf(angle),
    encryptedRelativePath = encryptedRelativePath,
    ciphertextSha256 = ciphertextSha256,
    createdAt = createdAt,
)

/**
 * The kind is stored by name and read back with TimelineKind.valueOf.
 */
internal fun TimelineEvent.toEntity(): TimelineEntity = TimelineEntity(
    id = id,
    profileId = profileId,
    occurredAt = occurredAt,
    kind = kind.name,
    title = title,
    detail = detail,
)

internal fun TimelineEntity.toDomain(): TimelineEvent = TimelineEvent(
    id = id,
    profileId = profileId,
    occurredAt = occurredAt,
    kind = TimelineKind.valueOf(kind),
    title = title,
    detail = detail,
)

/**
 * Angles are joined by name in the set's iteration order; a null confidence stays null instead of
 * becoming JSON.
 */
internal fun ScanRecord.toEntity(json: Json): ScanEntity = ScanEntity(
    id = id,
    profileId = profileId,
    createdAt = createdAt,
    status = status.name,
    capturedAnglesCsv = capturedAngles.joinToString(",") { it.name },
    confidenceJson = confidence?.let { snapshot -> json.encodeToString(ScanConfidence.serializer(), snapshot) },
    acknowledgedLimitations = acknowledgedLimitations,
    errorCode = errorCode,
    weightKg = weightKg,
    weightPromptPending = weightPromptPending,
    diagnosticJson = diagnosticJson,
)

/**
 * An empty CSV splits to one empty string, which the filter drops, giving an empty set; repeated
 * names collapse in the set. Confidence is decoded with the default Json instance rather than the
 * injected one.
 */
internal fun scanToDomain(entity: ScanEntity): ScanRecord = ScanRecord(
    id = entity.id,
    profileId = entity.profileId,
    createdAt = entity.createdAt,
    status = ScanStatus.valueOf(entity.status),
    capturedAngles = entity.capturedAnglesCsv
        .split(',')
        .filter { it.isNotBlank() }
        .map { ScanAngle.valueOf(it) }
        .toSet(),
    confidence = entity.confidenceJson?.let { encoded ->
        Json.decodeFromString(ScanConfidence.serializer(), encoded)
    },
    acknowledgedLimitations = entity.acknowledgedLimitations,
    errorCode = entity.errorCode,
    weightKg = entity.weightKg,
    weightPromptPending = entity.weightPromptPending,
    diagnosticJson = entity.diagnosticJson,
)
