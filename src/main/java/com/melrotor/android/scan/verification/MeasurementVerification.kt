/*
 * Turns per-measurement calibration diagnostics into verification records for chest, waist,
 * abdomen and hips, and stores them, with tape-measure comparisons and change records, under one
 * root key of a JSON document. evaluateCalibration grades each measurement as VERIFIED,
 * LOWER_CONFIDENCE or WITHHELD and attaches evidence, reasons and retake views. org.json objects
 * are used for every mutation (write, addOrReplaceTape, deleteTape), while kotlinx JsonObject
 * overloads only read. Every reader skips entries it cannot parse instead of failing. write
 * rebuilds the whole section and keeps the stored tape comparisons only when the caller supplies
 * none.
 */
package com.melrotor.android.scan.verification

import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.scan.calibration.CalibrationMeasurementStatus
import com.melrotor.android.scan.calibration.PersonalCalibrationEngineV8
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import android.util.Log

/**
 * Stateless helper; every method works only on its arguments and the JSON document passed in.
 */
object MeasurementVerification {
    const val ROOT_KEY = "measurementVerification"
    const val SCHEMA_VERSION = 2
    const val PARTIAL_RESCAN_REPLACEMENT_ENABLED = false

    /**
     * A reliability at or above this value is accepted; a VERIFIED result reaching
     * HIGH_CONFIDENCE_RELIABILITY gets band HIGH, otherwise MODERATE.
     */
    private const val MIN_MEASUREMENT_RELIABILITY = 0.80
    /**
     * Only ENGINE9 results use this: their scale counts as known when the scale method is
     * FULL_BODY_SCALE_METHOD and the scale confidence reaches this value.
     */
    private const val MIN_SCALE_CONFIDENCE = 0.75
    private const val HIGH_CONFIDENCE_RELIABILITY = 0.90
    private const val FULL_BODY_SCALE_METHOD = "FULL_BODY_SILHOUETTE_HEIGHT"

    /**
     * Yields exactly one result per name in orderedMeasurements, in that order, whether or not a
     * diagnostic exists for it; a name with no diagnostic has no value and so comes out WITHHELD.
     * All results share the one createdAt value.
     */
    fun evaluateCalibration(
        calibration: PersonalCalibrationEngineV8.CalibrationResult,
        calibrationCompleted: Boolean,
        createdAt: String = Instant.now().toString(),
    ): List<VerifiedMeasurement> {
        // associateBy keeps the last diagnostic when two share a measurement name.
        val diagnostics = calibration.measurementDiagnostics.associateBy { it.measurement }
        return orderedMeasurements.map { name ->
            val diagnostic = diagnostics[name]
            // Chest is always ENGINE8, even if its diagnostic carries the ENGINE9 reason code;
            // other names are ENGINE9 only with that exact code.
            val authority = when {
                name == "chest" -> MeasurementAuthority.ENGINE8
                diagnostic?.reasonCode == "ENGINE9_AUTHORITATIVE" -> MeasurementAuthority.ENGINE9
                else -> MeasurementAuthority.ENGINE8_FALLBACK
            }
            // ENGINE8 paths need both magnifications present, whatever the diagnostic says;
            // ENGINE9 needs the full-body scale method at sufficient confidence, and a missing
            // confidence counts as 0.0.
            val knownScale = when (authority) {
                MeasurementAuthority.ENGINE9 ->
                    diagnostic?.scaleMethod == FULL_BODY_SCALE_METHOD &&
                        (diagnostic?.scaleConfidence ?: 0.0) >= MIN_SCALE_CONFIDENCE
                MeasurementAuthority.ENGINE8, MeasurementAuthority.ENGINE8_FALLBACK ->
                    calibration.frontMagnification != null && calibration.sideMagnification != null
            }
            // measurementReliability is preferred, then confidence, then 0.0; e.g. reliability
            // null and confidence 0.85 gives 0.85, which passes 0.80 but stays below 0.90.
            val reliability = when (authority) {
                MeasurementAuthority.ENGINE9 ->
                    diagnostic?.measurementReliability ?: diagnostic?.confidence ?: 0.0
                MeasurementAuthority.ENGINE8, MeasurementAuthority.ENGINE8_FALLBACK ->
                    diagnostic?.measurementReliability ?: diagnostic?.confidence ?: 0.0
            }
            val reliabilityAccepted = reliability >= MIN_MEASUREMENT_RELIABILITY
            // Evidence lists the positive signals found and is recorded whatever state is reached,
            // so a WITHHELD result can still list evidence.
            val evidence = buildList {
                if (calibrationCompleted) add("CALIBRATION_COMPLETED")
                if (knownScale) add("KNOWN_SCALE")
                if (diagnostic?.scaleMethod == FULL_BODY_SCALE_METHOD) {
                    add(FULL_BODY_SCALE_METHOD)
                }
                if (reliabilityAccepted) add("MEASUREMENT_RELIABILITY_ACCEPTED")
                if (calibration.nearFrontTorsoGatePass) add("NEAR_FRONT_TORSO_ACCEPTED")
                if (calibration.nearSideTorsoGatePass) add("NEAR_SIDE_TORSO_ACCEPTED")
                // orEmpty makes a missing diagnostic or null view list count as no cross-view
                // evidence.
                if (diagnostic?.responsibleViews.orEmpty().isNotEmpty()) add("CROSS_VIEW_EVIDENCE")
                if (authority == MeasurementAuthority.ENGINE9) add("ENGINE9_LOWER_TORSO_AUTHORITY")
                if (authority == MeasurementAuthority.ENGINE8_FALLBACK && name != "chest") {
                    add("ENGINE8_LOWER_TORSO_FALLBACK")
                }
            }
            // The released value is in inches and is stored in centimetres; e.g. 36.0 in becomes
            // 91.44 cm. Non-finite or non-positive values become null, which forces WITHHELD
            // below.
            val engineValueCm = diagnostic?.releasedValueInches
                ?.takeIf { it.isFinite() && it > 0.0 }
                ?.let { it * 2.54 }
            // WITHHELD is checked first, so a missing value wins over a PASS status. VERIFIED
            // needs PASS plus all five other gates; any other case, such as WARN, or PASS with one
            // gate failing, is LOWER_CONFIDENCE.
            val state = when {
                diagnostic?.status == CalibrationMeasurementStatus.WITHHELD ||
                    diagnostic?.status == CalibrationMeasurementStatus.FAILED ||
                    engineValueCm == null -> VerificationState.WITHHELD
                diagnostic?.status == CalibrationMeasurementStatus.PASS &&
                    calibrationCompleted &&
                    knownScale &&
                    reliabilityAccepted &&
                    calibration.nearFrontTorsoGatePass &&
                    calibration.nearSideTorsoGatePass -> VerificationState.VERIFIED
                else -> VerificationState.LOWER_CONFIDENCE
            }
            // E.g. VERIFIED at reliability 0.92 gives HIGH and at 0.85 gives MODERATE;
            // LOWER_CONFIDENCE is LOW only for status WARN.
            val confidenceBand = when (state) {
                VerificationState.VERIFIED -> if (reliability >= HIGH_CONFIDENCE_RELIABILITY) {
                    ConfidenceBand.HIGH
                } else {
                    ConfidenceBand.MODERATE
                }
                VerificationState.LOWER_CONFIDENCE -> if (diagnostic?.status == CalibrationMeasurementStatus.WARN) {
                    ConfidenceBand.LOW
                } else {
                    ConfidenceBand.MODERATE
                }
                VerificationState.WITHHELD -> ConfidenceBand.WITHHELD
            }
            // One reason list serves both outcomes: it becomes warnings for LOWER_CONFIDENCE and
            // withholdReasons for WITHHELD. distinct drops a diagnostic reason code that repeats
            // one of the fixed codes.
            val reasons = buildList {
                if (diagnostic == null) add("MEASUREMENT_DIAGNOSTIC_UNAVAILABLE")
                diagnostic?.reasonCode?.takeIf { it.isNotBlank() }?.let(::add)
                if (!knownScale) add("NO_KNOWN_SCALE")
                if (!reliabilityAccepted) add("MEASUREMENT_RELIABILITY_LOW")
                if (!calibration.nearFrontTorsoGatePass) add("NEAR_FRONT_TORSO_GATE")
                if (!calibration.nearSideTorsoGatePass) add("NEAR_SIDE_TORSO_GATE")
            }.distinct()
            // recommendedRetakeViews is computed from the reasons in every state, so a VERIFIED
            // result may still carry views if its reason code has a matching keyword.
            VerifiedMeasurement(
                measurementName = name,
                measurementValueCm = engineValueCm,
                engineAuthority = authority,
                verificationState = state,
                confidenceBand = confidenceBand,
                evidence = evidence,
                warnings = if (state == VerificationState.LOWER_CONFIDENCE) reasons else emptyList(),
                withholdReasons = if (state == VerificationState.WITHHELD) reasons else emptyList(),
                recommendedRetakeViews = recommendedRetakes(
                    diagnostic?.responsibleViews.orEmpty(),
                    reasons,
                ),
                createdAt = createdAt,
            )
        }
    }

    /**
     * A missing section or array gives an empty list; entries that are not objects or fail
     * fromJson are skipped without error.
     */
    fun read(root: JSONObject): List<VerifiedMeasurement> {
        val verification = root.optJSONObject(ROOT_KEY)
        return verification?.optJSONArray("measurements")?.let { entries ->
            buildList {
                for (index in 0 until entries.length()) {
                    entries.optJSONObject(index)?.let(::fromJson)?.let(::add)
                }
            }
        }.orEmpty()
    }

    /**
     * Same outcome as the org.json overload, reading through verificationArray so wrongly typed
     * nodes are skipped rather than thrown.
     */
    fun read(root: JsonObject): List<VerifiedMeasurement> =
        verificationArray(root, "measurements").mapNotNull(::fromSerializedJson)

    /**
     * Each of these kotlinx readers returns an empty list when the section or array is missing and
     * drops entries whose parser returns null.
     */
    fun tapeComparisons(root: JsonObject): List<TapeComparison> =
        verificationArray(root, "tapeComparisons").mapNotNull(::tapeFromSerializedJson)

    fun verifiedChanges(root: JsonObject): List<VerifiedChange> =
        verificationArray(root, "verifiedChanges").mapNotNull(::changeFromSerializedJson)

    /**
     * org.json counterpart of the kotlinx verifiedChanges reader; bad entries are skipped.
     */
    fun verifiedChanges(root: JSONObject): List<VerifiedChange> {
        val verification = root.optJSONObject(ROOT_KEY)
        return verification?.optJSONArray("verifiedChanges")?.let { entries ->
            buildList {
                for (index in 0 until entries.length()) {
                    entries.optJSONObject(index)?.let(::changeFromJson)?.let(::add)
                }
            }
        }.orEmpty()
    }

    /**
     * Also used by addOrReplaceTape and write to load the stored comparisons before they are
     * rewritten.
     */
    fun tapeComparisons(root: JSONObject): List<TapeComparison> {
        val verification = root.optJSONObject(ROOT_KEY)
        return verification?.optJSONArray("tapeComparisons")?.let { entries ->
            buildList {
                for (index in 0 until entries.length()) {
                    entries.optJSONObject(index)?.let(::tapeFromJson)?.let(::add)
                }
            }
        }.orEmpty()
    }

    /**
     * tapeValue is in displayUnit and is converted to centimetres. Returns null, after a warning
     * log, when the scan value is missing or non-finite or the tape value falls outside 25 to 300
     * cm.
     */
    fun tapeComparison(
        result: VerifiedMeasurement,
        tapeValue: Double,
        displayUnit: UnitSystem,
        appVersion: String?,
        versionCode: Int?,
    ): TapeComparison? {
        // The return inside run exits tapeComparison itself, not just the lambda.
        val engineValueCm = result.measurementValueCm?.takeIf { it.isFinite() } ?: run {
            Log.w("MeasurementVerification", "scan_measurement_unavailable")
            return null
        }
        val tapeValueCm = when (displayUnit) {
            UnitSystem.IMPERIAL -> tapeValue * 2.54
            UnitSystem.METRIC -> tapeValue
        }
        // E.g. imperial 40 in becomes 101.6 cm and is accepted; imperial 150 in becomes 381 cm and
        // metric 20 cm are rejected. A NaN or infinite value is rejected as well.
        if (!tapeValueCm.isFinite() || tapeValueCm !in 25.0..300.0) {
            Log.w("MeasurementVerification", "tape_measurement_out_of_range")
            return null
        }
        // Both values are stored in centimetres; displayUnit only records which unit the user
        // entered.
        return TapeComparison(
            measurementName = result.measurementName,
            scanValueCm = engineValueCm,
            tapeValueCm = tapeValueCm,
            displayUnit = if (displayUnit == UnitSystem.IMPERIAL) "in" else "cm",
            engineAuthority = result.engineAuthority,
            verificationState = result.verificationState,
            confidenceBand = result.confidenceBand,
            appVersion = appVersion,
            versionCode = versionCode,
        )
    }

    /**
     * Despite the name, the new comparison is appended and never replaces one for the same
     * measurement. Stored entries are parsed and written back, so entries tapeFromJson rejects are
     * lost and ids generated while parsing become permanent.
     */
    fun addOrReplaceTape(root: JSONObject, comparison: TapeComparison): JSONObject {
        // A newly created section is attached to root before tapeComparisons(root) runs, so the
        // read and the put below use the same object.
        val verification = root.optJSONObject(ROOT_KEY) ?: JSONObject()
            .put("verificationSchemaVersion", SCHEMA_VERSION)
            .also { root.put(ROOT_KEY, it) }
        val existing = tapeComparisons(root)
        val updated = appendTapeComparisonHistory(existing, comparison)
        verification.put("tapeComparisons", JSONArray(updated.map(::toJson)))
        return root
    }

    /**
     * Removes every comparison for the name, not just the latest. Retained entries are copied as
     * raw objects without being parsed, and non-object entries are dropped.
     */
    fun deleteTape(root: JSONObject, measurementName: String): JSONObject {
        val verification = root.optJSONObject(ROOT_KEY) ?: return root
        val array = verification.optJSONArray("tapeComparisons") ?: return root
        val retained = (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) }
            .filterNot { it.optString("measurementName") == measurementName }
        verification.put("tapeComparisons", JSONArray(retained))
        return root
    }

    /**
     * Returns null when either value is missing or non-finite. The name comes from current and is
     * not checked against previous. E.g. 90.0 then 88.5 gives a delta of -1.5 and DECREASE.
     */
    fun compare(previous: VerifiedMeasurement, current: VerifiedMeasurement): VerifiedChange? {
        val previousValue = previous.measurementValueCm ?: return null
        val currentValue = current.measurementValueCm ?: return null
        if (!previousValue.isFinite() || !currentValue.isFinite()) return null
        val delta = currentValue - previousValue
        // Every change produced here is INSUFFICIENT_CONFIDENCE with one fixed evidence entry,
        // whatever the size of the delta or the verification states.
        return VerifiedChange(
            measurementName = current.measurementName,
            previousValueCm = previousValue,
            currentValueCm = currentValue,
            changeValueCm = delta,
            changeDirection = when {
                delta > 0.0 -> "INCREASE"
                delta < 0.0 -> "DECREASE"
                else -> "UNCHANGED"
            },
            changeState = VerifiedChangeState.INSUFFICIENT_CONFIDENCE,
            previousVerificationState = previous.verificationState,
            currentVerificationState = current.verificationState,
            evidence = listOf("NO_CALIBRATED_REPEATABILITY_MODEL"),
        )
    }

    /**
     * Replaces the whole section, so measurements and changes become exactly the supplied lists,
     * and the default empty changes list clears stored ones. Tape comparisons follow
     * comparisonsForRewrite.
     */
    fun write(
        root: JSONObject,
        results: List<VerifiedMeasurement>,
        comparisons: List<TapeComparison> = emptyList(),
        changes: List<VerifiedChange> = emptyList(),
    ): JSONObject {
        // Must run before root.put below, because that put discards the old section holding the
        // stored comparisons.
        val preservedComparisons = comparisonsForRewrite(tapeComparisons(root), comparisons).map(::toJson)
        root.put(
            ROOT_KEY,
            JSONObject()
                .put("verificationSchemaVersion", SCHEMA_VERSION)
                .put("measurements", JSONArray(results.map(::toJson)))
                .put("tapeComparisons", JSONArray(preservedComparisons))
                .put("verifiedChanges", JSONArray(changes.map(::toJson))),
        )
        return root
    }

    /**
     * Keeps every earlier comparison, so repeated readings of one measurement build up a history
     * in order of insertion.
     */
    internal fun appendTapeComparisonHistory(
        existing: List<TapeComparison>,
        comparison: TapeComparison,
    ): List<TapeComparison> {
        return existing + comparison
    }

    // Stored comparisons are kept when the caller supplies none.
    internal fun comparisonsForRewrite(
        existing: List<TapeComparison>,
        supplied: List<TapeComparison>,
    ): List<TapeComparison> = if (supplied.isEmpty()) existing else supplied

    /**
     * Each cast runs inside runCatching, so a section or array of the wrong JSON type, or JSON
     * null, gives an empty list, and non-object elements are skipped.
     */
    private fun verificationArray(root: JsonObject, arrayName: String): List<JsonObject> {
        val verification = root[ROOT_KEY]?.runCatching { jsonObject }?.getOrNull() ?: return emptyList()
        return verification[arrayName]?.runCatching { jsonArray }?.getOrNull().orEmpty().mapNotNull {
            it.runCatching { jsonObject }.getOrNull()
        }
    }

    /**
     * Any thrown exception (a missing required string, an unknown enum name) yields null, so the
     * caller drops the entry. optDouble gives NaN for a missing value, which becomes null; a
     * missing createdAt is filled with the current time on each read.
     */
    private fun fromJson(value: JSONObject): VerifiedMeasurement? = runCatching {
        VerifiedMeasurement(
            measurementName = value.getString("measurementName"),
            measurementValueCm = value.optDouble("measurementValueCm").takeIf { it.isFinite() && it > 0.0 },
            measurementUnit = value.optString("measurementUnit", "cm"),
            engineAuthority = MeasurementAuthority.valueOf(value.getString("engineAuthority")),
            verificationState = VerificationState.valueOf(value.getString("verificationState")),
            confidenceBand = ConfidenceBand.valueOf(value.getString("confidenceBand")),
            evidence = value.stringList("evidence"),
            warnings = value.stringList("warnings"),
            withholdReasons = value.stringList("withholdReasons"),
            recommendedRetakeViews = value.stringList("recommendedRetakeViews"),
            verificationSchemaVersion = value.optInt("verificationSchemaVersion", SCHEMA_VERSION),
            createdAt = value.optString("createdAt", Instant.now().toString()),
        )
    }.getOrNull()

    /**
     * A blank or missing required string throws from requiredString and nulls the entry;
     * optionalDouble has already removed non-finite values, so only the positivity check is left.
     */
    private fun fromSerializedJson(value: JsonObject): VerifiedMeasurement? = runCatching {
        VerifiedMeasurement(
            measurementName = value.requiredString("measurementName"),
            measurementValueCm = value.optionalDouble("measurementValueCm")?.takeIf { it > 0.0 },
            measurementUnit = value.string("measurementUnit") ?: "cm",
            engineAuthority = MeasurementAuthority.valueOf(value.requiredString("engineAuthority")),
            verificationState = VerificationState.valueOf(value.requiredString("verificationState")),
            confidenceBand = ConfidenceBand.valueOf(value.requiredString("confidenceBand")),
            evidence = value.stringList("evidence"),
            warnings = value.stringList("warnings"),
            withholdReasons = value.stringList("withholdReasons"),
            recommendedRetakeViews = value.stringList("recommendedRetakeViews"),
            verificationSchemaVersion = value.int("verificationSchemaVersion") ?: SCHEMA_VERSION,
            createdAt = value.string("createdAt") ?: Instant.now().toString(),
        )
    }.getOrNull()

    /**
     * engineValueCm is preferred and scanValueCm is the fallback; toJson writes both with the same
     * value. A missing id gets a fresh random UUID on each read, so it is stable only once written
     * back.
     */
    private fun tapeFromJson(value: JSONObject): TapeComparison? = runCatching {
        val scanValueCm = value.optDouble("engineValueCm").takeIf { it.isFinite() }
            ?: value.getDouble("scanValueCm")
        // Optional integers of zero or less, blank strings and non-finite agreement values are
        // stored as null rather than rejecting the entry.
        TapeComparison(
            id = value.optString("id").ifBlank { UUID.randomUUID().toString() },
            measurementName = value.getString("measurementName"),
            scanValueCm = scanValueCm,
            tapeValueCm = value.getDouble("tapeValueCm"),
            displayUnit = value.optString("displayUnit", "cm"),
            engineAuthority = MeasurementAuthority.valueOf(value.getString("engineAuthority")),
            verificationState = VerificationState.valueOf(value.getString("verificationState")),
            confidenceBand = ConfidenceBand.valueOf(value.getString("confidenceBand")),
            appVersion = value.optString("appVersion").takeIf { it.isNotBlank() },
            versionCode = value.optInt("versionCode").takeIf { it > 0 },
            groundTruthProtocolVersion = value.optInt("groundTruthProtocolVersion").takeIf { it > 0 },
            landmarkDefinition = value.optString("landmarkDefinition").takeIf { it.isNotBlank() },
            readingNumber = value.optInt("readingNumber").takeIf { it > 0 },
            readingCount = value.optInt("readingCount").takeIf { it > 0 },
            readingAgreementCm = value.optDouble("readingAgreementCm").takeIf { it.isFinite() },
            operatorType = value.optString("operatorType").takeIf { it.isNotBlank() }?.let {
                // An unknown operator type becomes null without dropping the whole comparison,
                // unlike an unknown authority, state or band.
                runCatching { TapeOperatorType.valueOf(it) }.getOrNull()
            },
            recordedAt = value.optString("recordedAt", Instant.now().toString()),
        )
    }.getOrNull()

    /**
     * Same rules as tapeFromJson; string() already turns blank appVersion and landmarkDefinition
     * into null.
     */
    private fun tapeFromSerializedJson(value: JsonObject): TapeComparison? = runCatching {
        val scanValueCm = value.optionalDouble("engineValueCm")
            ?: value.requiredOptionalDouble("scanValueCm")
        TapeComparison(
            id = value.string("id").orEmpty().ifBlank { UUID.randomUUID().toString() },
            measurementName = value.requiredString("measurementName"),
            scanValueCm = scanValueCm,
            tapeValueCm = value.requiredOptionalDouble("tapeValueCm"),
            displayUnit = value.string("displayUnit") ?: "cm",
            engineAuthority = MeasurementAuthority.valueOf(value.requiredString("engineAuthority")),
            verificationState = VerificationState.valueOf(value.requiredString("verificationState")),
            confidenceBand = ConfidenceBand.valueOf(value.requiredString("confidenceBand")),
            appVersion = value.string("appVersion"),
            versionCode = value.int("versionCode")?.takeIf { it > 0 },
            groundTruthProtocolVersion = value.int("groundTruthProtocolVersion")?.takeIf { it > 0 },
            landmarkDefinition = value.string("landmarkDefinition"),
            readingNumber = value.int("readingNumber")?.takeIf { it > 0 },
            readingCount = value.int("readingCount")?.takeIf { it > 0 },
            readingAgreementCm = value.optionalDouble("readingAgreementCm"),
            operatorType = value.string("operatorType")?.let {
                runCatching { TapeOperatorType.valueOf(it) }.getOrNull()
            },
            recordedAt = value.string("recordedAt") ?: Instant.now().toString(),
        )
    }.getOrNull()

    /**
     * Every field but evidence and comparisonVersion is required; comparisonVersion defaults to 1
     * when missing.
     */
    private fun changeFromJson(value: JSONObject): VerifiedChange? = runCatching {
        VerifiedChange(
            measurementName = value.getString("measurementName"),
            previousValueCm = value.getDouble("previousValueCm"),
            currentValueCm = value.getDouble("currentValueCm"),
            changeValueCm = value.getDouble("changeValueCm"),
            changeDirection = value.getString("changeDirection"),
            changeState = VerifiedChangeState.valueOf(value.getString("changeState")),
            previousVerificationState = VerificationState.valueOf(value.getString("previousVerificationState")),
            currentVerificationState = VerificationState.valueOf(value.getString("currentVerificationState")),
            evidence = value.stringList("evidence"),
            comparisonVersion = value.optInt("comparisonVersion", 1),
        )
    }.getOrNull()

    /**
     * Numeric fields must be present and finite, or requireNotNull throws and the change is
     * dropped.
     */
    private fun changeFromSerializedJson(value: JsonObject): VerifiedChange? = runCatching {
        VerifiedChange(
            measurementName = value.requiredString("measurementName"),
            previousValueCm = value.requiredOptionalDouble("previousValueCm"),
            currentValueCm = value.requiredOptionalDouble("currentValueCm"),
            changeValueCm = value.requiredOptionalDouble("changeValueCm"),
            changeDirection = value.requiredString("changeDirection"),
            changeState = VerifiedChangeState.valueOf(value.requiredString("changeState")),
            previousVerificationState = VerificationState.valueOf(value.requiredString("previousVerificationState")),
            currentVerificationState = VerificationState.valueOf(value.requiredString("currentVerificationState")),
            evidence = value.stringList("evidence"),
            comparisonVersion = value.int("comparisonVersion") ?: 1,
        )
    }.getOrNull()

    /**
     * org.json's put removes the key when the value is null, so a missing measurementValueCm is
     * left out and reads back as null.
     */
    private fun toJson(value: VerifiedMeasurement): JSONObject = JSONObject()
        .put("measurementName", value.measurementName)
        .put("measurementValueCm", value.measurementValueCm)
        .put("measurementUnit", value.measurementUnit)
        .put("engineAuthority", value.engineAuthority.name)
        .put("verificationState", value.verificationState.name)
        .put("confidenceBand", value.confidenceBand.name)
        .put("evidence", JSONArray(value.evidence))
        .put("warnings", JSONArray(value.warnings))
        .put("withholdReasons", JSONArray(value.withholdReasons))
        .put("recommendedRetakeViews", JSONArray(value.recommendedRetakeViews))
        .put("verificationSchemaVersion", value.verificationSchemaVersion)
        .put("createdAt", value.createdAt)

    /**
     * differenceCm (scan minus tape) and the delta fields are written only as derived output and
     * are not read back by the parsers; e.g. scan 92.0 and tape 90.5 give differenceCm 1.5.
     */
    private fun toJson(value: TapeComparison): JSONObject = JSONObject()
        .put("id", value.id)
        .put("measurementName", value.measurementName)
        .put("scanValueCm", value.scanValueCm)
        .put("engineValueCm", value.scanValueCm)
        .put("tapeValueCm", value.tapeValueCm)
        .put("differenceCm", value.scanValueCm - value.tapeValueCm)
        .put("deltaTapeMinusEngineCm", value.tapeMinusEngineCm)
        .put("deltaDirection", value.deltaDirection)
        .put("canonicalUnit", "cm")
        .put("displayUnit", value.displayUnit)
        .put("engineAuthority", value.engineAuthority.name)
        .put("verificationState", value.verificationState.name)
        .put("confidenceBand", value.confidenceBand.name)
        .put("appVersion", value.appVersion)
        .put("versionCode", value.versionCode)
        .put("groundTruthProtocolVersion", value.groundTruthProtocolVersion)
        .put("landmarkDefinition", value.landmarkDefinition)
        .put("readingNumber", value.readingNumber)
        .put("readingCount", value.readingCount)
        .put("readingAgreementCm", value.readingAgreementCm)
        .put("operatorType", value.operatorType?.name)
        .put("recordedAt", value.recordedAt)

    private fun toJson(value: VerifiedChange): JSONObject = JSONObject()
        .put("measurementName", value.measurementName)
        .put("previousValueCm", value.previousValueCm)
        .put("currentValueCm", value.currentValueCm)
        .put("changeValueCm", value.changeValueCm)
        .put("changeDirection", value.changeDirection)
        .put("changeState", value.changeState.name)
        .put("previousVerificationState", value.previousVerificationState.name)
        .put("currentVerificationState", value.currentVerificationState.name)
        .put("evidence", JSONArray(value.evidence))
        .put("comparisonVersion", value.comparisonVersion)

    /**
     * A missing or non-array field gives an empty list; blank elements are dropped.
     */
    private fun JSONObject.stringList(name: String): List<String> =
        optJSONArray(name)?.let { values ->
            (0 until values.length()).mapNotNull { index ->
                values.optString(index).takeIf(String::isNotBlank)
            }
        }.orEmpty()

    /**
     * jsonPrimitive throws when the field is an object or array, and the caller's runCatching then
     * drops the whole entry. JSON null and blank text give null.
     */
    private fun JsonObject.string(name: String): String? =
        this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * Throws IllegalArgumentException when the field is missing or blank; the parsing methods
     * catch it and return null.
     */
    private fun JsonObject.requiredString(name: String): String =
        requireNotNull(string(name))

    /**
     * A field that is not an array gives an empty list, but a nested object or array inside it
     * throws from jsonPrimitive and drops the whole entry.
     */
    private fun JsonObject.stringList(name: String): List<String> =
        (this[name] as? JsonArray)?.mapNotNull { value ->
            value.jsonPrimitive
                .contentOrNull
                ?.takeIf { it.isNotBlank() }
        }.orEmpty()

    /**
     * Gives null for missing fields or non-integer content such as 2.5.
     */
    private fun JsonObject.int(name: String): Int? =
        this[name]?.jsonPrimitive?.intOrNull

    /**
     * doubleOrNull also parses numeric text in quoted strings; NaN and infinities become null.
     */
    private fun JsonObject.optionalDouble(name: String): Double? =
        this[name]?.jsonPrimitive
            ?.doubleOrNull
            ?.takeIf(Double::isFinite)

    private fun JsonObject.requiredOptionalDouble(name: String): Double =
        requireNotNull(optionalDouble(name))

    /**
     * Only six view names (in any case) count; the first keyword group wins. E.g. reason
     * NEAR_SIDE_TORSO_GATE with views front and near_left gives NEAR_LEFT, and with no views gives
     * LEFT and RIGHT. NO_KNOWN_SCALE alone with no views gives all four main views.
     */
    private fun recommendedRetakes(responsibleViews: List<String>, reasons: List<String>): List<String> {
        val directViews = responsibleViews.map { it.uppercase() }.filter {
            it in setOf("FRONT", "LEFT", "BACK", "RIGHT", "NEAR_FRONT", "NEAR_LEFT")
        }
        val checked = when {
            reasons.any { "YAW" in it || "DEPTH" in it || "TORSO" in it || "SIDE" in it } ->
                directViews.filter { "LEFT" in it || "RIGHT" in it }.ifEmpty { listOf("LEFT", "RIGHT") }
            reasons.any { "SCALE" in it || "FRAME" in it || "CAPTURE" in it } ->
                directViews.ifEmpty { listOf("FRONT", "LEFT", "BACK", "RIGHT") }
            else -> directViews
        }
        return checked.distinct()
    }

    /**
     * Sets which measurements are produced and their output order; evaluateCalibration
     * special-cases chest by this exact name.
     */
    private val orderedMeasurements = listOf("chest", "waist", "abdomen", "hips")
}
