/*
 * Turns a raw JSON string into a PersonalCalibrationRecord, or null when anything fails. The root
 * must name the expected profile, carry a parseable createdAt instant and engine version 8, and
 * hold a calibration object with three circumferences. The optional farScan and deviceCamera
 * objects fill the remaining fields, and out-of-range values become null. A missing shoulder
 * circumference is rebuilt from the farScan views through
 * PersonalCalibrationShoulderCircumference. Every validation failure and every thrown exception
 * ends in the same null result.
 */
package com.melrotor.android.scan.calibration

import com.melrotor.android.scan.verification.MeasurementVerification
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object PersonalCalibrationRecordParser {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The `return null` statements inside runCatching return from parse itself, and any exception
     * is caught and turned into null, so callers cannot tell why a record was rejected.
     */
    fun parse(raw: String, expectedProfileId: String): PersonalCalibrationRecord? {
        return runCatching {
            val root = json.parseToJsonElement(raw).jsonObject
            // A blank profile id counts as absent, and an id that differs from expectedProfileId
            // rejects the record.
            val profileId = root.string("profileId")?.takeIf { it == expectedProfileId } ?: return null
            val createdAt = root.string("createdAt") ?: return null
            // The timestamp is parsed only to validate it; the record keeps the original string as
            // completedAt.
            runCatching { Instant.parse(createdAt) }.getOrNull() ?: return null
            val engineVersion = root.intField("engineVersion") ?: return null
            if (engineVersion != 8) return null

            // Only calibration is required; a farScan or deviceCamera value that is missing or not
            // an object just leaves its fields null.
            val calibration = root.objectOrNull("calibration") ?: return null
            val farScan = root.objectOrNull("farScan")
            val camera = root.objectOrNull("deviceCamera")

            // requiredCircumference throws instead of returning null, so one bad chest, waist or
            // hip value rejects the whole record through the outer runCatching.
            PersonalCalibrationRecord(
                profileId = profileId,
                sessionId = root.string("sessionId"),
                completedAt = createdAt,
                engineVersion = engineVersion,
                deviceManufacturer = camera?.string("manufacturer"),
                deviceModel = camera?.string("model"),
                cameraId = camera?.string("cameraId"),
                requestedLens = camera?.string("requestedLens"),
                chestInches = calibration.requiredCircumference("calibratedChestInches"),
                waistAtNavelInches = calibration.requiredCircumference("calibratedWaistInches"),
                hipsInches = calibration.requiredCircumference("calibratedHipInches"),
                // Falls back to deriving the circumference from the per-view shoulder spans.
                shoulderCircumferenceInches = farScan
                    ?.optionalLength("shoulderCircumferenceInches")
                    ?: farScan?.deriveShoulderCircumference(),
                shoulderJointWidthInches = farScan?.optionalLength("shoulderJointWidthInches"),
                torsoLengthInches = farScan?.optionalLength("torsoLengthInches"),
                scanAnalysisQuality = farScan?.optionalConfidence("scanAnalysisQuality"),
                measurementConfidence = farScan?.optionalConfidence("measurementConfidence"),
                chestConfidence = farScan?.optionalConfidence("chestConfidence"),
                waistConfidence = farScan?.optionalConfidence("waistConfidence"),
                hipConfidence = farScan?.optionalConfidence("hipConfidence"),
                verification = MeasurementVerification.read(root),
                tapeComparisons = MeasurementVerification.tapeComparisons(root),
                verifiedChanges = MeasurementVerification.verifiedChanges(root)
            )
        }.getOrNull()
    }

    /**
     * A value of another JSON type is treated as absent instead of throwing.
     */
    private fun JsonObject.objectOrNull(name: String): JsonObject? =
        this[name]?.let { runCatching { it.jsonObject }.getOrNull() }

    /**
     * A non-primitive value makes jsonPrimitive throw, which rejects the whole record in parse.
     */
    private fun JsonObject.string(name: String): String? =
        this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun JsonObject.intField(name: String): Int? =
        this[name]?.jsonPrimitive?.intOrNull

    /**
     * The range is 1 to 120 inclusive, so 0.5 or 150 reads as absent.
     */
    private fun JsonObject.optionalLength(name: String): Double? =
        this[name]?.jsonPrimitive?.doubleOrNull
            ?.takeIf { it.isFinite() && it in 1.0..120.0 }

    /**
     * Confidences must fall within 0 to 1 inclusive; 1.2 reads as absent.
     */
    private fun JsonObject.optionalConfidence(name: String): Double? =
        this[name]?.jsonPrimitive?.doubleOrNull
            ?.takeIf { it.isFinite() && it in 0.0..1.0 }

    /**
     * For example, 9.5 or a missing key throws IllegalArgumentException, and parse then returns
     * null.
     */
    private fun JsonObject.requiredCircumference(name: String): Double {
        val value = requireNotNull(this[name]?.jsonPrimitive?.doubleOrNull)
        require(value.isFinite() && value in 10.0..120.0)
        return value
    }

    private fun JsonObject.deriveShoulderCircumference(): Double? {
        val viewArray = this["views"]?.let { runCatching { it.jsonArray }.getOrNull() }
            ?: return null
        // An entry is skipped if it is not an object or if its view name does not exactly match a
        // ScanView constant, so "front" is dropped when the constant is FRONT.
        val views = viewArray.mapNotNull { element ->
            val view = runCatching { element.jsonObject }.getOrNull() ?: return@mapNotNull null
            val scanView = view.string("view")
                ?.let { raw -> runCatching { ScanView.valueOf(raw) }.getOrNull() }
                ?: return@mapNotNull null
            val mask = view.objectOrNull("mask")
            ScaledShoulderView(
                view = scanView,
                shoulderSpanPixels = view.optionalPositive("shoulderSpanPixels"),
                inchesPerPixel = mask?.optionalPositive("poseScaleInchesPerPixel")
                    ?: mask?.optionalPositive("inchesPerPixel"),
                usable = view["success"]?.jsonPrimitive?.booleanOrNull == true
            )
        }
        // An estimate outside 10 to 120 is discarded, which leaves shoulderCircumferenceInches
        // null.
        return PersonalCalibrationShoulderCircumference.estimate(views)
            ?.takeIf { it.isFinite() && it in 10.0..120.0 }
    }

    /**
     * Zero, negative and non-finite values read as absent.
     */
    private fun JsonObject.optionalPositive(name: String): Double? =
        this[name]?.jsonPrimitive?.doubleOrNull
            ?.takeIf { it.isFinite() && it > 0.0 }
}
