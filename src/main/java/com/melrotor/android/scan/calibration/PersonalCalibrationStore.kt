/*
 * Keeps one calibration.json per sanitized profile id under a root directory, plus copies of
 * failed capture attempts. save builds a fresh document, carries verification history forward by
 * comparing the new verification results with those in the previous file, and writes through a
 * temporary file that is moved into place. The tape comparison methods read the current file,
 * change it through MeasurementVerification, rewrite it the same way and parse it back into a
 * record. loadRecord can also rewrite the file, adding a derived shoulder circumference to farScan
 * when one is missing.
 */
package com.melrotor.android.scan.calibration

import android.content.Context
import com.melrotor.android.BuildConfig
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.scan.verification.MeasurementVerification
import java.io.File
import java.io.FileFilter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONException
import org.json.JSONObject
import android.util.Log

internal class PersonalCalibrationStore(private val root: File) {
    /**
     * noBackupFilesDir is excluded from Android auto backup, so calibrations stay on the device
     * that produced them.
     */
    constructor(context: Context) : this(File(context.noBackupFilesDir, "measurement-calibration-v8/profiles"))

    /**
     * Creates the root up front; save and saveFailedDiagnostic also create the profile directory
     * they write into.
     */
    init { root.mkdirs() }

    /**
     * Returns the raw JSON with no parsing into a record; a missing file or malformed JSON gives
     * null.
     */
    fun load(profileId: String): JSONObject? {
        val file = calibrationFile(profileId)
        if (!file.isFile) return null
        return runCatching { JSONObject(file.readText()) }.getOrNull()
    }

    fun loadRecord(profileId: String): PersonalCalibrationRecord? {
        val file = calibrationFile(profileId)
        val raw = file.takeIf(File::isFile)?.readText() ?: return null
        val record = PersonalCalibrationRecordParser.parse(raw, profileId) ?: return null
        // Loading can write: the file may be rewritten before the record is returned.
        persistDerivedShoulderCircumference(file, raw, record)
        return record
    }

    fun save(
        profileId: String,
        sessionId: String? = null,
        heightInches: Double,
        weightPounds: Double,
        cameraMetadata: JSONObject,
        calibration: PersonalCalibrationEngineV8.CalibrationResult,
        farSummary: HybridMeasurementSummary,
    ): File? {
        val directory = File(root, safeProfileId(profileId)).apply { mkdirs() }
        val final = File(directory, "calibration.json")
        // A missing or unreadable previous file gives an empty list, so the first save records no
        // metadata changes.
        val existing = final.takeIf(File::isFile)
            ?.let { file ->
                runCatching { MeasurementVerification.read(JSONObject(file.readText())) }.getOrNull()
            }.orEmpty()
        val updated = MeasurementVerification.evaluateCalibration(
            calibration = calibration,
            calibrationCompleted = true,
        )
        // Results are matched by measurementName; a measurement with no earlier entry, or one
        // whose compare returns null, adds no change entry.
        val metadataChanges = updated.mapNotNull { measurement ->
            existing.firstOrNull { it.measurementName == measurement.measurementName }
                ?.let { before -> MeasurementVerification.compare(before, measurement) }
        }
        val document = JSONObject()
            .put("schemaVersion", 1)
            .put("engineVersion", 8)
            .put("profileId", profileId)
            .put("sessionId", sessionId)
            .put("createdAt", Instant.now().toString())
            .put("heightInches", heightInches)
            .put("weightPounds", weightPounds)
            .put("deviceCamera", cameraMetadata)
            .put("calibration", calibration.toJson())
            .put("farScan", farSummary.toJson())
            .put("profileMeasurementsUpdated", false)
        // Reads the timestamp back from the document so every verification result carries exactly
        // the document's createdAt.
        val verifiedAt = document.getString("createdAt")
        MeasurementVerification.write(
            root = document,
            results = updated.map { measurement ->
                measurement.copy(
                    createdAt = verifiedAt,
                )
            },
            changes = metadataChanges,
        )
        val written = writeAtomically(final, document)
        // writeAtomically only logs a failed move and returns false, which turns the save into null.
        return final.takeIf { written && it.isFile && it.length() > 0L } ?: run {
            Log.w("PersonalCalibrationStore", "calibration_save_verification_failed")
            null
        }
    }

    /**
     * Copies the existing capture files of a calibration that did not verify
     * into `failed-diagnostics/<sessionId>` under the profile, and writes a
     * `diagnostic.json` there that describes the attempt and lists the copies.
     * Returns the written `diagnostic.json`.
     */
    @Throws(JSONException::class)
    fun saveFailedDiagnostic(
        profileId: String,
        sessionId: String,
        captureFiles: Map<String, File>,
        calibration: PersonalCalibrationEngineV8.CalibrationResult,
        deviceMetadata: JSONObject = JSONObject(),
    ): File {
        // Each session gets its own directory; sessionId goes into the path without the sanitizing
        // applied to profileId.
        val directory = File(
            root,
            "${safeProfileId(profileId)}/failed-diagnostics/$sessionId",
        ).apply {
            mkdirs()
        }
        val copiedFiles = JSONObject()
        // Capture entries whose file does not exist are skipped silently, so the captures map
        // lists only the files that were copied, keyed by request id.
        captureFiles.forEach { (requestId, file) ->
            if (file.isFile) {
                val copy = File(directory, file.name)
                // copyTo does not overwrite by default, so a second capture with the same file
                // name in this directory throws.
                file.copyTo(copy)
                copiedFiles.put(requestId, copy.name)
            }
        }
        val diagnostic = File(directory, "diagnostic.json")
        diagnostic.writeText(
            JSONObject()
                .put("schemaVersion", 1)
                .put("status", "FAILED_DIAGNOSTIC")
                .put("profileId", profileId)
                .put("sessionId", sessionId)
                .put("createdAt", Instant.now().toString())
                .put("device", deviceMetadata)
                .put("calibration", calibration.toJson())
                .put("captures", copiedFiles)
                .toString(2),
        )
        return diagnostic
    }

    /**
     * Returns the session directories that contain a diagnostic.json, not the JSON files
     * themselves; listFiles returns null for a missing folder, which becomes an empty list.
     */
    fun failedDiagnosticFiles(profileId: String): List<File> =
        File(root, "${safeProfileId(profileId)}/failed-diagnostics")
            .listFiles(FileFilter { File(it, "diagnostic.json").isFile })?.toList().orEmpty()

    fun delete(profileId: String): Boolean {
        val directory = File(root, safeProfileId(profileId))
        // Reports true when the profile has nothing on disk, so deleting twice still succeeds.
        return !directory.exists() || directory.deleteRecursively()
    }
    private fun safeProfileId(profileId: String): String =
        profileId.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private fun calibrationFile(profileId: String): File =
        File(File(root, safeProfileId(profileId)), "calibration.json")
    fun saveTapeComparison(
        profileId: String,
        measurementName: String,
        tapeValue: Double,
        units: UnitSystem,
    ): PersonalCalibrationRecord? {
        val file = calibrationFile(profileId)
        // A missing or unparseable calibration file ends the call with null, and nothing is
        // written.
        val document = runCatching { JSONObject(file.readText()) }.getOrElse {
            Log.w("PersonalCalibrationStore", "calibration_not_found")
            return null
        }
        // A tape value can only be attached to a measurement that already has a verification
        // result in the file.
        val current = MeasurementVerification.read(document)
            .firstOrNull { it.measurementName == measurementName }
            ?: run {
                Log.w("PersonalCalibrationStore", "verification_measurement_unavailable")
                return null
            }
        MeasurementVerification.addOrReplaceTape(
            document,
            MeasurementVerification.tapeComparison(
                result = current,
                tapeValue = tapeValue,
                displayUnit = units,
                appVersion = BuildConfig.VERSION_NAME,
                versionCode = BuildConfig.VERSION_CODE,
            ) ?: return null,
        )
        if (!writeAtomically(file, document)) {
            Log.e("PersonalCalibrationStore", "calibration_tape_save_failed")
            return null
        }
        // The record is parsed from the file on disk, so callers see what was actually persisted.
        return PersonalCalibrationRecordParser.parse(file.readText(), profileId) ?: run {
            Log.e("PersonalCalibrationStore", "calibration_tape_save_failed")
            null
        }
    }
    fun deleteTapeComparison(
        profileId: String,
        measurementName: String,
    ): PersonalCalibrationRecord? {
        val file = calibrationFile(profileId)
        val document = runCatching { JSONObject(file.readText()) }.getOrElse {
            Log.w("PersonalCalibrationStore", "calibration_not_found")
            return null
        }
        // The document is written back after deleteTape whether or not a tape entry matched.
        MeasurementVerification.deleteTape(document, measurementName)
        if (!writeAtomically(file, document)) {
            Log.e("PersonalCalibrationStore", "calibration_tape_delete_failed")
            return null
        }
        return PersonalCalibrationRecordParser.parse(file.readText(), profileId) ?: run {
            Log.e("PersonalCalibrationStore", "calibration_tape_delete_failed")
            null
        }
    }
    private fun persistDerivedShoulderCircumference(
        final: File,
        raw: String,
        record: PersonalCalibrationRecord,
    ) {
        // An upgrade happens only when parsing produced a shoulder circumference, which the record
        // may derive from other fields.
        val derived = record.shoulderCircumferenceInches ?: return
        val document = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return
        val farScan = document["farScan"]?.runCatching { jsonObject }?.getOrNull() ?: return
        // A stored numeric value is left alone; a non-numeric value counts as missing and gets
        // replaced.
        if (farScan["shoulderCircumferenceInches"]?.runCatching { jsonPrimitive.doubleOrNull }?.getOrNull() != null) {
            return
        }
        // Map addition replaces only the farScan key, and inside it only
        // shoulderCircumferenceInches; all other fields are kept.
        val upgraded = JsonObject(document + mapOf(
            "farScan" to JsonObject(
                farScan + mapOf("shoulderCircumferenceInches" to JsonPrimitive(derived)),
            ),
        ))
        // The suffix differs from writeAtomically's, so the two writers never share a temporary
        // file.
        val temporary = File(final.parentFile, "${final.name}.shoulder-upgrade.tmp")
        temporary.writeText(upgraded.toString())
        // Tries an atomic rename first and falls back to a plain replacing move when the file
        // system rejects ATOMIC_MOVE.
        val result = runCatching {
            Files.move(
                temporary.toPath(),
                final.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.recoverCatching {
            Files.move(
                temporary.toPath(),
                final.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
        // A failed upgrade is dropped without logging; loadRecord still returns the parsed record,
        // and the next load tries again.
        if (result.isFailure) {
            temporary.delete()
        }
    }
    private fun writeAtomically(final: File, document: JSONObject): Boolean {
        // The temporary file sits in the same directory as the target, so the move is a rename
        // within one file system.
        val temporary = File(final.parentFile, "${final.name}.verification.tmp")
        // Written pretty-printed with an indent of 2, unlike the compact output of the shoulder
        // upgrade.
        temporary.writeText(document.toString(2))
        val result = runCatching {
            Files.move(
                temporary.toPath(),
                final.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.recoverCatching {
            Files.move(temporary.toPath(), final.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        if (result.isFailure) {
            temporary.delete()
            // Failure is logged, not thrown; callers get false.
            Log.w("PersonalCalibrationStore", "calibration_verification_write_failed")
        }
        return result.isSuccess
    }
}
