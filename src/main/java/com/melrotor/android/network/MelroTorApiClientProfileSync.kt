/*
 * Gathers a local profile with its scans, measurements, photos and timeline into one snapshot,
 * encrypts it under a new revision number and PUTs it to the server under the enrolled profile id.
 * Lengths and weights are converted into the chosen unit system before packing, while BMI is
 * always worked out in metric. The profile id and account id come from the credentials rather than
 * the stored profile. The call returns the revision read from the server's reply.
 */
package com.melrotor.android.network

import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.MeasurementSource
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.UnitConversions
import com.melrotor.android.domain.UnitFormatters
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.security.EnrollmentCredentials

import java.time.Instant

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun MelroTorApiClient.syncProfileRequest(
  profile: Profile,
  units: UnitSystem,
  credentials: EnrollmentCredentials,
  scans: List<ScanRecord>,
  measurements: List<Measurement>,
  photos: List<VaultPhoto>,
  timeline: List<TimelineEvent>,
  minimumRevision: Long?,
  baseUrl: String,
): ApiResult<Long> {
  // Body mass index: weight in kg over the square of height in metres.
  val currentBmi = profile.currentWeightKg / (profile.heightCm / 100.0 * (profile.heightCm / 100.0))
  // Example: heightCm 180 gives 1.8 m, squared 3.24, so 81 kg yields a BMI of 25.0. A zero height
  // gives an infinite or NaN value instead of an exception, because the division is floating
  // point.
  val startingBmi = profile.startingWeightKg / (profile.heightCm / 100.0 * (profile.heightCm / 100.0))
  val now = Instant.now().toString()
  val heightValue = UnitConversions.displayLength(profile.heightCm, units)
  val profileId = credentials.profileId
  // Current and baseline scans are chosen by the status enum's name. The latest READY or
  // NEEDS_REVIEW scan is the current one and the earliest is the baseline, and either is null when
  // no scan qualifies.
  val orderedScans = scans.sortedBy { it.createdAt }
  val currentScanId = orderedScans.lastOrNull {
    it.status.name == "READY" || it.status.name == "NEEDS_REVIEW"
  }?.id
  val baselineScanId = orderedScans.firstOrNull {
    it.status.name == "READY" || it.status.name == "NEEDS_REVIEW"
  }?.id
  // The list is made mutable so that the baseline waist entry can be appended below. A measurement
  // whose source is EXPERIMENTAL_PHOTO_ESTIMATE is sent as "machine-estimated", and any other
  // source is sent as "user-entered".
  val measurementPayloads = measurements.map { measurement ->
    MeasurementPayload(
      id = measurement.id,
      profileId = profileId,
      scanId = measurement.scanId,
      name = measurement.bodyArea.apiName(),
      value = UnitConversions.displayLength(measurement.valueCm, units),
      unit = UnitFormatters.lengthUnit(units),
      source = if (measurement.source == MeasurementSource.EXPERIMENTAL_PHOTO_ESTIMATE) "machine-estimated" else "user-entered",
      confidenceScore = measurement.confidence,
      confidenceLabel = measurement.confidence?.let {
        // Example: confidence 0.85 maps to high, 0.70 to moderate and 0.64 to low. A null
        // confidence leaves the label null.
        when {
          it >= 0.85 -> "high"
          it >= 0.65 -> "moderate"
          else -> "low"
        }
      },
      algorithmVersionId = null,
      capturedAt = measurement.capturedAt,
      notes = measurement.correctionReason,
      createdAt = measurement.capturedAt,
      updatedAt = measurement.capturedAt,
      deletedAt = null,
    )
  }.toMutableList()
  // The baseline waist is sent as an extra measurement only when the profile has one. Its id comes
  // from stableEntityId with a fixed key instead of a stored measurement id.
  profile.waistAtBaselineCm?.let { baselineWaist ->
    measurementPayloads.add(
      MeasurementPayload(
        id = stableEntityId(profileId, "baseline-waist"),
        profileId = profileId,
        scanId = null,
        name = "waist-at-baseline",
        value = UnitConversions.displayLength(baselineWaist.toDouble(), units),
        unit = UnitFormatters.lengthUnit(units),
        source = "user-entered",
        confidenceScore = null,
        confidenceLabel = null,
        algorithmVersionId = null,
        capturedAt = profile.baselineCreatedAt,
        notes = "Authoritative profile baseline value",
        createdAt = profile.baselineCreatedAt,
        updatedAt = profile.updatedAt,
        deletedAt = null,
      ),
    )
  }
  // weightLightMode is always sent as false. formulaSex is sent as the lowercased enum name, or
  // null when it is unset.
  val userProfile = UserProfilePayload(
    id = profileId,
    accountId = credentials.accountId,
    displayName = profile.displayName,
    units = units.storedValue,
    weightLightMode = false,
    dateOfBirth = profile.dateOfBirth,
    formulaSex = profile.formulaSex?.name?.lowercase(),
    profileCreatedAt = profile.baselineCreatedAt,
    createdAt = profile.baselineCreatedAt,
    updatedAt = profile.updatedAt,
    deletedAt = null,
  )
  // The starting record links to the earliest qualifying scan and always carries immutableVersion
  // 1.
  val startingProfile = StartingProfilePayload(
    id = stableEntityId(profileId, "starting"),
    profileId = profileId,
    weight = UnitConversions.displayWeight(profile.startingWeightKg, units),
    height = heightValue,
    bmi = startingBmi,
    startingScanId = baselineScanId,
    capturedAt = profile.baselineCreatedAt,
    immutableVersion = 1,
    createdAt = profile.baselineCreatedAt,
    updatedAt = profile.updatedAt,
    deletedAt = null,
  )
  val currentProfile = CurrentProfilePayload(
    id = stableEntityId(profileId, "current"),
    profileId = profileId,
    weight = UnitConversions.displayWeight(profile.currentWeightKg, units),
    height = heightValue,
    bmi = currentBmi,
    latestScanId = currentScanId,
    createdAt = profile.baselineCreatedAt,
    updatedAt = profile.updatedAt,
    deletedAt = null,
  )
  // Scans keep their input order, but each scan's angles are lowercased and sorted. Diagnostic
  // text that fails to parse as a JSON object becomes null instead of failing the sync.
  val scanPayloads = scans.map { scan ->
    ScanPayload(
      id = scan.id,
      profileId = profileId,
      createdAt = scan.createdAt,
      status = scan.status.name.lowercase(),
      capturedAngles = scan.capturedAngles.map { it.name.lowercase() }.sorted(),
      confidenceScore = scan.confidence?.overall,
      limitations = scan.confidence?.limitations ?: emptyList(),
      acknowledgedLimitations = scan.acknowledgedLimitations,
      errorCode = scan.errorCode,
      weight = scan.weightKg?.let { UnitConversions.displayWeight(it.toDouble(), units) },
      diagnostic = scan.diagnosticJson?.let { raw ->
        runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
      },
    )
  }
  val photoPayloads = photos.map { photo ->
    ScanPhotoPayload(
      id = photo.id,
      profileId = profileId,
      scanId = photo.scanId,
      angle = photo.angle.name.lowercase(),
      createdAt = photo.createdAt,
    )
  }
  val timelinePayloads = timeline.map { item ->
    TimelinePayload(
      id = item.id,
      profileId = profileId,
      occurredAt = item.occurredAt,
      kind = item.kind.name.lowercase(),
      title = item.title,
      detail = item.detail,
    )
  }
  val snapshot = ProfileSnapshotPayload(
    profile = userProfile,
    starting = startingProfile,
    current = currentProfile,
    measurements = measurementPayloads,
    scans = scanPayloads,
    photos = photoPayloads,
    timeline = timelinePayloads,
  )
  // Adding 1 to Long.MAX_VALUE would overflow, so this case fails at once as non-retryable.
  if (minimumRevision == Long.MAX_VALUE) {
    return ApiResult.Failure(code = "encrypted_revision_exhausted", retryable = false)
  }
  // The revision is the greater of the wall clock and one past the minimum. Example: with a
  // minimum of 5000 and a clock of 4000 the revision is 5001. A null minimum becomes 0, so the
  // clock wins.
  val revised = maxOf(System.currentTimeMillis(), (minimumRevision ?: -1L) + 1L)
  // The whole snapshot JSON is encrypted for the owner's recovery recipient and tagged with this
  // device's id.
  val encrypted = encryption.encryptProfile(
    profile = profile.copy(id = profileId, accountId = credentials.accountId),
    plaintext = json.encodeToString<ProfileSnapshotPayload>(snapshot),
    recipient = credentials.ownerRecoveryRecipient,
    ownerDeviceId = credentials.deviceId,
    revision = revised,
  )
  val url = "${validateBase(baseUrl)}/v1/profiles/$profileId"
  val request = Request.Builder()
    .url(url)
    .let { bearer(it, credentials) }
    .put(json.encodeToString<EncryptedSyncRequest>(EncryptedSyncRequest(encrypted)).toRequestBody(MelroTorApiClient.JSON))
    .build()
  // Success yields the revision the server records, which may differ from the revision sent.
  return execute(request) { body ->
    json.decodeFromString<EncryptedProfileResponse>(body).record.revision
  }.invalidateRejected()
}
