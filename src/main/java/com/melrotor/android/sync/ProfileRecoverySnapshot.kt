/*
 * Turns a decrypted remote profile snapshot into local domain state for recovery, and rejects the
 * whole snapshot when any record names another profile or account or carries a value that fails
 * validation. decode parses the JSON and checks identities. It converts heights, weights and
 * lengths into canonical units using the stored unit system, then builds a RecoveredProfileState.
 * withAuthoritativeAssetManifests takes that result and merges in photo entries from encrypted
 * asset manifests, each of which must agree with the snapshot's scans and with its own
 * authenticated metadata. Each rejection logs a short code through CalibrationEventLogger and
 * returns null, so callers treat null as "do not restore".
 */
package com.melrotor.android.sync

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
import com.melrotor.android.domain.UnitConversions
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.security.EncryptedScanAssetPayload
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import android.util.Log

/**
 * Holds no state; each call works only on its arguments and writes log lines through
 * CalibrationEventLogger.
 */
object ProfileRecoverySnapshot {
    /**
     * Checks run in a fixed order: the profile, starting and current ids first, then units, then
     * derived profile values, then each child list. The first failing check ends the call with
     * null. Child lists are de-duplicated by id and keep the first occurrence, so a repeated id
     * later in the snapshot is dropped silently.
     */
    fun decode(
        json: Json,
        plaintext: String,
        expectedProfileId: String,
        expectedAccountId: String,
    ): RecoveredProfileState? {
        // Plaintext that is malformed or does not fit RemoteProfileSnapshot makes
        // kotlinx.serialization throw here, so that case surfaces as an exception instead of the
        // null used for every later rejection.
        val remote = json.decodeFromString<RemoteProfileSnapshot>(plaintext)
        if (remote.profile.id != expectedProfileId) {
            CalibrationEventLogger.logFailure("recovery_profile_id_mismatch")
            return null
        }
        if (remote.profile.accountId != expectedAccountId) {
            CalibrationEventLogger.logFailure("recovery_account_id_mismatch")
            return null
        }
        if (remote.starting.profileId != expectedProfileId) {
            CalibrationEventLogger.logFailure("recovery_starting_profile_mismatch")
            return null
        }
        if (remote.current.profileId != expectedProfileId) {
            CalibrationEventLogger.logFailure("recovery_current_profile_mismatch")
            return null
        }

        // Units are resolved before any conversion because every height, weight and scan weight
        // below is read in this system; an unrecognised stored value stops recovery.
        val unitSystem = UnitSystem.fromStored(remote.profile.units)
            ?: run {
                CalibrationEventLogger.logWarning("recovery_units_invalid")
                return null
            }
        // Soft-deleted measurements (non-null deletedAt) are left out of both the baseline lookup
        // and the measurement list, so a deleted baseline waist leaves waistAtBaselineCm null.
        val activeMeasurements = remote.measurements.filter { it.deletedAt == null }
        // Only the first active entry named exactly waist-at-baseline counts, and this match is
        // case-sensitive, unlike bodyArea, which lowercases the name.
        val baseline = activeMeasurements
            .firstOrNull { it.name == "waist-at-baseline" }
            ?.let { measurement -> canonicalMeasurementLength(measurement) }
        // onboardingComplete is set to true for every recovered profile. formulaSex is upper-cased
        // and looked up with valueOf, which throws IllegalArgumentException for a name that has no
        // matching constant.
        val profile = Profile(
            id = remote.profile.id,
            displayName = remote.profile.displayName,
            heightCm = UnitConversions.canonicalLength(remote.starting.height, unitSystem),
            startingWeightKg = UnitConversions.canonicalWeight(remote.starting.weight, unitSystem),
            currentWeightKg = UnitConversions.canonicalWeight(remote.current.weight, unitSystem),
            baselineCreatedAt = remote.starting.capturedAt,
            onboardingComplete = true,
            accountId = remote.profile.accountId,
            waistAtBaselineCm = baseline,
            updatedAt = remote.profile.updatedAt,
            dateOfBirth = remote.profile.dateOfBirth,
            formulaSex = remote.profile.formulaSex
                ?.uppercase()
                ?.let(FormulaSex::valueOf),
        )
        if (profile.displayName.isBlank()) {
            CalibrationEventLogger.logFailure("recovery_profile_name_missing")
            return null
        }
        // These checks run on the converted values, so a stored number that converts to zero, a
        // negative value or a non-finite result is still rejected.
        if (!profile.heightCm.isFinite() || profile.heightCm <= 0.0) {
            CalibrationEventLogger.logFailure("recovery_height_invalid")
            return null
        }
        if (!profile.startingWeightKg.isFinite() || profile.startingWeightKg <= 0.0) {
            CalibrationEventLogger.logFailure("recovery_starting_weight_invalid")
            return null
        }
        if (!profile.currentWeightKg.isFinite() || profile.currentWeightKg <= 0.0) {
            CalibrationEventLogger.logFailure("recovery_current_weight_invalid")
            return null
        }
        // Each return null inside these map lambdas is a non-local return from decode, because map
        // is inline: one bad scan discards the whole snapshot, not just that scan.
        val scans = remote.scans.map { scan ->
            if (scan.profileId != expectedProfileId) {
                CalibrationEventLogger.logFailure("recovery_scan_profile_mismatch")
                return null
            }
            // Recovered scans always have weightPromptPending false, and diagnostic is kept as its
            // JSON text through toString.
            ScanRecord(
                id = scan.id,
                profileId = scan.profileId,
                createdAt = scan.createdAt,
                status = ScanStatus.valueOf(scan.status.uppercase()),
                capturedAngles = scan.capturedAngles
                    .map { angle -> ScanAngle.valueOf(angle.uppercase()) }
                    .toSet(),
                confidence = scan.confidenceScore?.toDouble()
                    ?.let { value ->
                        if (!value.isFinite()) {
                            CalibrationEventLogger.logFailure("recovery_scan_confidence_invalid")
                            return null
                        }
                        // The single server confidenceScore fills every ScanConfidence component,
                        // so overall and every sub-score are equal after recovery; a null score
                        // leaves confidence null.
                        ScanConfidence(
                            overall = value,
                            poseCoverage = value,
                            lighting = value,
                            framing = value,
                            multiviewCompleteness = value,
                            knownHeightCalibration = value,
                            limitations = scan.limitations,
                        )
                    },
                acknowledgedLimitations = scan.acknowledgedLimitations,
                errorCode = scan.errorCode,
                weightKg = scan.weight?.let { weight ->
                    val value = weight.toDouble()
                    val canonical = UnitConversions.canonicalWeight(value, unitSystem)
                    // Canonical scan weight must lie in 30.0 to 350.0 inclusive: a canonical 80.0
                    // passes, while 25.0 or 351.0 rejects the snapshot. A null weight skips the
                    // check and stays null.
                    if (!canonical.isFinite() || canonical !in 30.0..350.0) {
                        CalibrationEventLogger.logFailure("recovery_scan_weight_invalid")
                        return null
                    }
                    canonical
                },
                weightPromptPending = false,
                diagnosticJson = scan.diagnostic?.toString(),
            )
        }.distinctBy { it.id }
        // As in the scan loop, a measurement with a foreign profileId returns null from decode.
        // machine-estimated maps to EXPERIMENTAL_PHOTO_ESTIMATE and owner-corrected to
        // OWNER_CORRECTION; any other source string becomes MANUAL. notes are carried over as
        // correctionReason.
        val measurements = activeMeasurements.map { measurement ->
            if (measurement.profileId != expectedProfileId) {
                CalibrationEventLogger.logFailure("recovery_measurement_profile_mismatch")
                return null
            }
            Measurement(
                id = measurement.id,
                profileId = measurement.profileId,
                scanId = measurement.scanId,
                bodyArea = bodyArea(measurement.name)!!,
                valueCm = canonicalMeasurementLength(measurement),
                capturedAt = measurement.capturedAt,
                source = when (measurement.source) {
                    "machine-estimated" -> MeasurementSource.EXPERIMENTAL_PHOTO_ESTIMATE
                    "owner-corrected" -> MeasurementSource.OWNER_CORRECTION
                    else -> MeasurementSource.MANUAL
                },
                confidence = measurement.confidenceScore,
                correctionReason = measurement.notes,
            )
        }.distinctBy { it.id }
        // Timeline kinds are upper-cased before the valueOf lookup, so server names differing only
        // in letter case resolve to the same TimelineKind.
        val timeline = remote.timeline.map { event ->
            if (event.profileId != expectedProfileId) {
                CalibrationEventLogger.logFailure("recovery_timeline_profile_mismatch")
                return null
            }
            TimelineEvent(
                id = event.id,
                profileId = event.profileId,
                occurredAt = event.occurredAt,
                kind = TimelineKind.valueOf(event.kind.uppercase()),
                title = event.title,
                detail = event.detail,
            )
        }.distinctBy { it.id }
        // All photos are checked before any is mapped; a single photo with a foreign profileId
        // rejects the snapshot.
        if (!remote.photos.all { it.profileId == expectedProfileId }) {
            CalibrationEventLogger.logFailure("recovery_photo_profile_mismatch")
            return null
        }
        val photos = remote.photos.map { photo ->
            RecoveredRemotePhoto(
                id = photo.id,
                profileId = photo.profileId,
                scanId = photo.scanId,
                angle = ScanAngle.valueOf(photo.angle.uppercase()),
                createdAt = photo.createdAt,
            )
        }.distinctBy { it.id }
        // remotePhotoCount is the size after de-duplication, so it always equals remotePhotos.size
        // rather than the raw count in the snapshot.
        return RecoveredProfileState(
            profile = profile,
            scans = scans,
            measurements = measurements,
            timeline = timeline,
            remotePhotoCount = photos.size,
            remotePhotos = photos,
            units = unitSystem,
        )
    }

    /**
     * Takes the output of decode together with asset manifests. Each manifest must name the
     * expected profile and account, and must agree with its authenticated metadata on scan id,
     * asset id and angle. It must also be a photo record that points to a scan already in
     * recovered. Any mismatch returns null for the whole call rather than skipping that manifest.
     */
    fun withAuthoritativeAssetManifests(
        recovered: RecoveredProfileState,
        manifests: List<EncryptedScanAssetPayload>,
        expectedProfileId: String,
        expectedAccountId: String,
    ): RecoveredProfileState? {
        // Scan ids are collected once, so each manifest's scan check is a set membership test.
        val scanIds = recovered.scans.map(ScanRecord::id).toSet()
        val assetPhotos = manifests.map { payload ->
            val metadata = payload.envelope.authenticatedMetadata
            // Both the outer payload and its authenticated metadata must name the expected
            // profile; one matching alone is not enough.
            if (
                payload.profileId != expectedProfileId ||
                metadata.profileId != expectedProfileId
            ) {
                CalibrationEventLogger.logFailure("recovery_asset_profile_mismatch")
                return null
            }
            if (payload.accountId != expectedAccountId) {
                CalibrationEventLogger.logFailure("recovery_asset_account_mismatch")
                return null
            }
            if (
                payload.scanId != metadata.scanId ||
                payload.id != metadata.assetId
            ) {
                CalibrationEventLogger.logFailure("recovery_asset_identity_mismatch")
                return null
            }
            if (metadata.recordType != "photo") {
                CalibrationEventLogger.logFailure("recovery_asset_type_invalid")
                return null
            }
            // A manifest for a scan that decode did not recover is rejected, so every returned
            // photo references a scan in recovered.scans.
            if (payload.scanId !in scanIds) {
                CalibrationEventLogger.logFailure("recovery_asset_scan_missing")
                return null
            }
            // Both angles go through the same upper-case valueOf lookup before the comparison, so
            // strings that differ only in letter case still agree.
            val payloadAngle = ScanAngle.valueOf(payload.angle.uppercase())
            val authenticatedAngle = ScanAngle.valueOf(metadata.angle.uppercase())
            if (payloadAngle != authenticatedAngle) {
                CalibrationEventLogger.logFailure("recovery_asset_angle_mismatch")
                return null
            }
            // createdAt is taken from the authenticated metadata, not from the payload.
            RecoveredRemotePhoto(
                id = payload.id,
                profileId = payload.profileId,
                scanId = payload.scanId,
                angle = payloadAngle,
                createdAt = metadata.createdAt,
            )
        }
        // Manifest photos come first, so when an id is in both lists distinctBy keeps the manifest
        // version and drops the snapshot entry; snapshot photos with no manifest are kept.
        val merged = (assetPhotos + recovered.remotePhotos)
            .distinctBy(RecoveredRemotePhoto::id)
        // copy leaves profile, scans, measurements, timeline and units exactly as decode produced
        // them.
        return recovered.copy(
            remotePhotoCount = merged.size,
            remotePhotos = merged,
        )
    }

    /**
     * Accepts cm and inch spellings in any letter case. Centimetres pass through unchanged, and
     * inches go through UnitConversions.inchesToCentimeters.
     */
    private fun canonicalMeasurementLength(value: RemoteMeasurement): Double {
        if (!value.value.isFinite()) {
            CalibrationEventLogger.logFailure("recovery_measurement_non_finite")
            return 0.0
        }
        return when (value.unit.lowercase()) {
            "cm", "centimeter", "centimeters" -> value.value
            "in", "inch", "inches" -> UnitConversions.inchesToCentimeters(value.value)
            else -> {
                CalibrationEventLogger.logWarning("recovery_measurement_unit_invalid")
                0.0
            }
        }
    }

    /**
     * Maps lowercased server measurement names to BodyArea, and several aliases share one area:
     * waist, natural-waist and waist-at-baseline all give WAIST. An unknown name logs a warning
     * and returns null.
     */
    private fun bodyArea(value: String): BodyArea? = when (value.lowercase()) {
        "waist", "natural-waist", "waist-at-baseline" -> BodyArea.WAIST
        "chest" -> BodyArea.CHEST
        "hips" -> BodyArea.HIPS
        "abdomen", "abdominal-waist" -> BodyArea.ABDOMEN
        "left-arm" -> BodyArea.LEFT_ARM
        "right-arm" -> BodyArea.RIGHT_ARM
        "left-thigh" -> BodyArea.LEFT_THIGH
        "right-thigh" -> BodyArea.RIGHT_THIGH
        "shoulders", "shoulder-width" -> BodyArea.SHOULDERS
        else -> {
            CalibrationEventLogger.logWarning("recovery_measurement_name_invalid")
            null
        }
    }
}

/**
 * Both methods write at Android warning priority under the same tag, so failures and warnings
 * differ only by their code string.
 */
private object CalibrationEventLogger {
    fun logFailure(code: String) { Log.w("ProfileRecoverySnapshot", code) }
    fun logWarning(code: String) { Log.w("ProfileRecoverySnapshot", code) }
}
