package com.melrotor.android.data.local

import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.FormulaSex
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.MeasurementSource
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanConfidence
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.ScanStatus
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.TimelineKind
import com.melrotor.android.domain.VaultPhoto
import kotlinx.serialization.json.Json

/**
 * An unknown stored formulaSex name reads back as null instead of throwing, unlike the other enum
 * columns here.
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
 * The display name is trimmed on every write, so a read can differ from what was saved.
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
 * valueOf throws IllegalArgumentException on any stored name that is not a current constant, so
 * renaming a BodyArea or MeasurementSource constant breaks reading existing rows.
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

/**
 * Angles are stored by name, so renaming a ScanAngle constant makes reads of existing rows throw.
 */
internal fun VaultPhotoEntity.toDomain(): VaultPhoto = VaultPhoto(
    id = id,
    profileId = profileId,
    scanId = scanId,
    angle = ScanAngle.valueOf(angle),
    encryptedRelativePath = encryptedRelativePath,
    ciphertextSha256 = ciphertextSha256,
    createdAt = createdAt,
)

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
 * Angles are stored by enum name joined with commas, so no angles give "". A null confidence is
 * stored as a null column rather than encoded JSON.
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
 * An empty column splits to a single "", which the blank filter drops, so no angles give an empty
 * set. Duplicates collapse, and an unknown name throws.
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
