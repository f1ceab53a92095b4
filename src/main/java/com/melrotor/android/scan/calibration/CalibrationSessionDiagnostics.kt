/*
 * Keeps a JSON diagnostic record for one calibration session or scan, stored as a string. Each
 * public function parses the previous string, changes it and returns the new serialised form, so a
 * caller must store each result and pass it into the next call. A record holds root metadata, a
 * captures array keyed by assetId, an events log capped at 60 entries with name-based ids so a
 * repeated event overwrites the earlier one, and incidents that are merged by category, stage and
 * code. A capture moves through addCapture, markCapturePersisted, the recovery markers and
 * recordCaptureOutcome. A record is closed by complete, terminalFailure or one of the interrupted
 * functions.
 */
package com.melrotor.android.scan.calibration

import com.melrotor.android.BuildConfig
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.scan.verification.MeasurementVerification
import com.melrotor.android.scan.verification.VerifiedChange
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CalibrationSessionDiagnostics {
    /**
     * Written to both schemaVersion and diagnosticSchemaVersion by the root builders, the two
     * append functions and the terminal and interrupted functions.
     */
    const val SCHEMA_VERSION: Int = 4
    /**
     * Only the first 28 entries of an event's metrics map, in its iteration order, become that
     * event's context. The copy onto a capture in recordCaptureOutcome has no such limit.
     */
    private const val MAX_CONTEXT_ENTRIES = 28
    /**
     * Upper bound on the events array. appendEvent trims it after every insert.
     */
    private const val MAX_EVENTS = 60
    /**
     * The count includes the capture that was just rejected, so the third rejection of a view is
     * the first one that can open a retry incident.
     */
    private const val REPEATED_REJECTION_THRESHOLD = 3

    /**
     * Returns "" when the record is null, malformed or has no sessionType. calibrationRoot writes
     * CALIBRATION and scanRoot writes SCAN.
     */
    fun sessionType(existing: String?): String = parse(existing).optString("sessionType")

    /**
     * Creates or refreshes the calibration root and then logs the event through appendEvent only,
     * so even a FAILURE-severity event passed here opens no incident.
     */
    fun startCalibration(
        existing: String?,
        sessionId: String,
        profileId: String,
        sessionCreatedAt: String,
        event: DiagnosticEventInput
    ): String = appendEvent(calibrationRoot(existing, sessionId, profileId, sessionCreatedAt), sessionId, event).toString()

    fun addCapture(
        existing: String?,
        sessionId: String,
        profileId: String,
        sessionCreatedAt: String,
        asset: CalibrationCaptureAsset
    ): String {
        // The root is re-stamped before the duplicate check, so the string returned for a
        // duplicate asset can still differ from the one passed in.
        val json = calibrationRoot(existing, sessionId, profileId, sessionCreatedAt)
        val captures = capturesById(json)
        // Idempotent per assetId: a repeated call adds no second capture and logs no event.
        if (asset.assetId in captures) return json.toString()
        // A new capture starts as staging, pending and retained. markCapturePersisted,
        // updateCaptureRecovery and recordCaptureOutcome later change these fields on the same
        // object, found by assetId.
        captures[asset.assetId] = JSONObject()
            .put("assetId", asset.assetId)
            .put("viewId", asset.viewId)
            .put("attemptId", asset.attemptId)
            .put("angle", asset.remoteAngle.name.lowercase(Locale.ROOT))
            .put("capturedAt", asset.capturedAt)
            .put("imageCaptured", true)
            .put("imagePersisted", false)
            .put("persistenceState", "STAGING")
            .put("retained", true)
            .put("outcome", "PENDING")
            .put("outcomeState", "UNRESOLVED")
            .put("processingEngine", "ENGINE8")
        // The array is rebuilt from the map, so captures without an assetId are dropped and the
        // new capture is placed last.
        json.put("captures", JSONArray(captures.values))
        // The event id is built from the event name, attemptId and viewId. A second asset with the
        // same attempt and view therefore replaces this event, although both captures stay in the
        // array.
        return appendEvent(
            json,
            sessionId,
            DiagnosticEventInput(
                event = "PHOTO_PERSISTENCE_STARTED",
                category = "PHOTO_PERSISTENCE",
                stage = "vault",
                status = "STAGING",
                view = asset.viewId,
                attemptId = asset.attemptId,
                metrics = mapOf("assetId" to asset.assetId, "remoteAngle" to asset.remoteAngle.name.lowercase(Locale.ROOT)),
                timestamp = asset.capturedAt
            )
        ).toString()
    }

    fun appendCalibrationEvent(
        existing: String?,
        sessionId: String,
        event: DiagnosticEventInput
    ): String {
        // Sets no ids or profile, only the version keys. An event with FAILURE severity also opens
        // or increments a HIGH incident.
        return appendEventAndIncident(
            parse(existing).put("schemaVersion", SCHEMA_VERSION).put("diagnosticSchemaVersion", SCHEMA_VERSION),
            sessionId,
            event
        ).toString()
    }

    /**
     * Scan version of startCalibration. scanRoot writes scanId rather than sessionId, and
     * recordIncident falls back to scanId for its fingerprint.
     */
    fun startScan(existing: String?, scanId: String, profileId: String, scanCreatedAt: String, event: DiagnosticEventInput): String =
        appendEvent(scanRoot(existing, scanId, profileId, scanCreatedAt), scanId, event).toString()

    /**
     * Same behaviour as appendCalibrationEvent, with the scan id feeding the event id.
     */
    fun appendScanEvent(existing: String?, scanId: String, event: DiagnosticEventInput): String {
        return appendEventAndIncident(
            parse(existing).put("schemaVersion", SCHEMA_VERSION).put("diagnosticSchemaVersion", SCHEMA_VERSION),
            scanId,
            event
        ).toString()
    }

    /**
     * A malformed reportJson makes the JSONObject constructor throw JSONException, so no updated
     * string is returned.
     */
    fun recordEngine9Result(existing: String?, reportJson: String): String {
        val json = parse(existing)
        // Removes any failure code left by an earlier recordEngine9Failure, so a successful retry
        // does not carry the old failure next to the COMPLETED state.
        json.remove("engine9ShadowFailure")
        json.put("engine9Shadow", JSONObject(reportJson))
            .put("engine9ShadowState", "COMPLETED")
        // A scan record has no sessionId key, so this yields "" and the event id is built from the
        // empty id.
        val sessionId = json.optString("sessionId")
        return appendEvent(
            json, sessionId,
            DiagnosticEventInput("ENGINE9_SHADOW_COMPLETED", "ENGINE9_SHADOW", stage = "shadow", status = "COMPLETED")
        ).toString()
    }

    /**
     * The error code is stored cut to 160 characters. Any earlier engine9Shadow report is kept.
     * The event is logged at WARNING, so no incident is opened.
     */
    fun recordEngine9Failure(existing: String?, errorCode: String): String {
        val json = parse(existing)
            .put("engine9ShadowState", "FAILED")
            .put("engine9ShadowFailure", errorCode.take(160))
        val sessionId = json.optString("sessionId")
        return appendEvent(
            json, sessionId,
            DiagnosticEventInput(
                "ENGINE9_SHADOW_FAILED", "ENGINE9_SHADOW", "WARNING", stage = "shadow",
                status = "FAILED", reasonCode = errorCode
            )
        ).toString()
    }

    /**
     * Purely diagnostic: compares the calibration geometry signature against each scan angle's
     * signature, and only an overall MISMATCH adds an incident.
     */
    fun recordScanGeometry(
        existing: String?,
        scanId: String,
        calibrationGeometry: JSONObject?,
        scanGeometry: Map<ScanAngle, JSONObject?>
    ): String {
        val json = parse(existing).put("cameraGeometrySchemaVersion", 1)
        val views = JSONObject()
        val perView = JSONArray()
        val mismatches = JSONArray()
        val insufficient = JSONArray()
        val evidence = JSONArray()
        val comparisons = mutableListOf<CameraGeometryComparison>()
        // Loops over every ScanAngle entry, not just the keys of the map. An angle missing from
        // scanGeometry is compared with a null geometry but still gets per-view and evidence
        // entries, while scanViews lists only angles that have geometry.
        ScanAngle.entries.forEach { angle ->
            val geometry = scanGeometry[angle]
            // The role goes into comparisonBasis, for example "SCAN_<angle>:CALIBRATION_<role>",
            // so each per-view result names both sides of its comparison.
            val calibrationRole = CameraGeometryDiagnostics.calibrationRoleForScan(angle)
            val state = CameraGeometryAudit.compare(
                CameraGeometryDiagnostics.signature(calibrationGeometry),
                CameraGeometryDiagnostics.signature(geometry)
            )
            comparisons.add(state)
            geometry?.let { views.put(angle.name, it) }
            perView.put(
                JSONObject()
                    .put("scanRole", angle.name)
                    .put("calibrationRole", calibrationRole)
                    .put("state", state.name)
                    .put("comparisonBasis", "SCAN_${angle.name}:CALIBRATION_${calibrationRole}")
            )
            // Only MISMATCH and INSUFFICIENT_METADATA views are listed by name. Other states
            // appear only in perViewResults and the evidence.
            when (state) {
                CameraGeometryComparison.MISMATCH -> mismatches.put(angle.name)
                CameraGeometryComparison.INSUFFICIENT_METADATA -> insufficient.put(angle.name)
                else -> Unit
            }
            evidence.put(
                JSONObject()
                    .put("view", angle.name)
                    .put("state", state.name)
                    .put("captureFamily", "SCAN")
            )
        }
        // The most severe per-view state decides the overall state.
        val overallComparison = when {
            comparisons.any { it == CameraGeometryComparison.MISMATCH } -> CameraGeometryComparison.MISMATCH
            comparisons.any { it == CameraGeometryComparison.INSUFFICIENT_METADATA } -> CameraGeometryComparison.INSUFFICIENT_METADATA
            comparisons.any { it == CameraGeometryComparison.COMPATIBLE } -> CameraGeometryComparison.COMPATIBLE
            else -> CameraGeometryComparison.MATCH
        }
        // cameraGeometry is replaced on every call. The calibration geometry is copied through its
        // string form, so adding captureFamily leaves the caller's object unchanged. A null
        // geometry becomes an object holding only the schema version.
        json.put(
            "cameraGeometry",
            JSONObject()
                .put("cameraGeometrySchemaVersion", 1)
                .put(
                    "calibration",
                    JSONObject(calibrationGeometry?.toString() ?: JSONObject().put("cameraGeometrySchemaVersion", 1).toString())
                        .apply { if (!has("captureFamily")) put("captureFamily", "CALIBRATION") }
                )
                .put("scanViews", views)
        )
        // "evidence" is a separately parsed copy with the same content as comparisonEvidence.
        json.put(
            "cameraGeometryComparison",
            JSONObject()
                .put("cameraGeometrySchemaVersion", 1)
                .put("overallState", overallComparison.name)
                .put("perViewResults", perView)
                .put("mismatchedViews", mismatches)
                .put("insufficientMetadataViews", insufficient)
                .put("comparisonEvidence", evidence)
                .put("evidence", JSONArray(evidence.toString()))
        )
        // viewCount is the number of map entries supplied, which can be smaller than the number of
        // per-view results written above.
        val updated = appendEvent(
            json, scanId,
            DiagnosticEventInput(
                "CAMERA_GEOMETRY_RECORDED", "CAMERA_GEOMETRY", stage = "diagnostic_only",
                status = overallComparison.name, metrics = mapOf("overallState" to overallComparison.name, "viewCount" to scanGeometry.size)
            )
        )
        // The incident text counts mismatched views. With two mismatches it reads "across 2
        // matched scan view category or categories". recoveryAvailable is false because results
        // are left unchanged.
        return if (overallComparison == CameraGeometryComparison.MISMATCH) {
            recordIncident(
                updated,
                DiagnosticIncidentInput(
                    severity = "WARNING", category = "CAMERA_GEOMETRY",
                    failureStage = "scan_vs_calibration", diagnosticCode = "CAMERA_GEOMETRY_MISMATCH",
                    userFacingSummary = "Camera geometry differed from calibration. Results were not changed.",
                    technicalSummary = "Diagnostic-only mismatch across ${mismatches.length()} matched scan view category or categories; only geometry categories are retained in this incident.",
                    recoveryAvailable = false
                )
            ).toString()
        } else updated.toString()
    }

    /**
     * Marks a staged capture as persisted and logs PHOTO_PERSISTED.
     */
    fun markCapturePersisted(
        existing: String?,
        sessionId: String,
        assetId: String,
        persistedAt: String = Instant.now().toString()
    ): String {
        val json = parse(existing)
        val captures = capturesById(json)
        // An unknown assetId returns the record re-serialised, with no event.
        val capture = captures[assetId] ?: return json.toString()
        // A capture that is already persisted is left alone and logs no duplicate event, so
        // repeated calls change nothing.
        if (capture.optBoolean("imagePersisted", false) &&
            capture.optString("persistenceState") == "PERSISTED"
        ) return json.toString()
        capture.put("imagePersisted", true)
            .put("persistenceState", "PERSISTED")
            .put("persistedAt", persistedAt)
        json.put("captures", JSONArray(captures.values))
        // optLong returns 0 for a missing attemptId, which becomes null here. The event then omits
        // attemptId and its id uses "-" in that slot.
        return appendEvent(
            json,
            sessionId,
            DiagnosticEventInput(
                event = "PHOTO_PERSISTED",
                category = "PHOTO_PERSISTENCE",
                stage = "vault",
                status = "PERSISTED",
                attemptId = capture.optLong("attemptId").takeIf { it > 0 },
                view = capture.optString("viewId").takeIf(String::isNotBlank),
                metrics = mapOf("assetId" to assetId),
                timestamp = persistedAt
            )
        ).toString()
    }

    /**
     * Both recovery markers delegate to updateCaptureRecovery and differ only in state and event
     * name. Neither passes a reason code.
     */
    fun markCaptureRecoveryRequested(
        existing: String?,
        sessionId: String,
        assetId: String,
        requestedAt: String = Instant.now().toString()
    ): String {
        return updateCaptureRecovery(
            existing = existing,
            sessionId = sessionId,
            assetId = assetId,
            recoveryState = "REQUESTED",
            eventName = "RECOVERY_REQUESTED",
            timestamp = requestedAt,
            reasonCode = null
        )
    }

    fun markCaptureRecoveryStarted(
        existing: String?,
        sessionId: String,
        assetId: String,
        startedAt: String = Instant.now().toString()
    ): String {
        return updateCaptureRecovery(
            existing = existing,
            sessionId = sessionId,
            assetId = assetId,
            recoveryState = "RECOVERING",
            eventName = "RECOVERY_STARTED",
            timestamp = startedAt,
            reasonCode = null
        )
    }

    /**
     * Lists captures that still lack a terminal outcome, so recovery can process them again.
     */
    fun pendingCaptureAttempts(existing: String?): List<PendingCalibrationCapture> {
        val root = parse(existing)
        val captures = root.optJSONArray("captures")
            ?.let { array -> (0 until array.length()).mapNotNull(array::optJSONObject) }
            .orEmpty()
        return captures.mapNotNull { capture ->
            val outcome = capture.optString("outcome", "PENDING")
            if (outcome == "ACCEPTED" || outcome == "REJECTED") return@mapNotNull null
            // Captures without an assetId, without a viewId, or without a positive attemptId are
            // skipped without any error.
            val assetId = capture.optString("assetId").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val viewId = capture.optString("viewId").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val attemptId = capture.optLong("attemptId", 0L).takeIf { it > 0L } ?: return@mapNotNull null
            PendingCalibrationCapture(assetId, viewId, attemptId)
        }
    }

    /**
     * A recoverable failure sets OWNER_INTERVENTION and any other failure sets UNRECOVERABLE. Both
     * log RECOVERY_FAILED at WARNING.
     */
    fun recordCaptureRecoveryFailure(
        existing: String?,
        sessionId: String,
        assetId: String,
        reasonCode: String,
        recoverable: Boolean,
        failedAt: String = Instant.now().toString()
    ): String = updateCaptureRecovery(
        existing = existing,
        sessionId = sessionId,
        assetId = assetId,
        recoveryState = if (recoverable) "OWNER_INTERVENTION" else "UNRECOVERABLE",
        eventName = "RECOVERY_FAILED",
        timestamp = failedAt,
        reasonCode = reasonCode
    )

    /**
     * Records the verdict on a capture, supersedes older rejections of the same view, logs the
     * verdict, and may add one incident. At most one incident is added per call.
     */
    fun recordCaptureOutcome(
        existing: String?,
        sessionId: String,
        assetId: String,
        accepted: Boolean,
        reasonCode: String? = null,
        metrics: Map<String, Any?> = emptyMap()
    ): String {
        val json = parse(existing)
        val captures = capturesById(json)
        // For an unknown asset only an event is logged. Its category is QUALITY_GATE even for
        // acceptance, and it has no view or attempt, so later unknown-asset verdicts of the same
        // kind replace it.
        val capture = captures[assetId] ?: return appendEvent(
            json,
            sessionId,
            DiagnosticEventInput(if (accepted) "ACCEPTED" else "REJECTED", "QUALITY_GATE", if (accepted) "INFO" else "WARNING", status = if (accepted) "ACCEPTED" else "REJECTED", reasonCode = reasonCode, metrics = metrics)
        ).toString()
        val viewId = capture.optString("viewId")
        // Once this outcome is written, updateCaptureRecovery refuses to reopen the capture.
        capture.put("outcome", if (accepted) "ACCEPTED" else "REJECTED")
            .put("outcomeState", "RECONCILED")
            .put("outcomeAt", Instant.now().toString())
            .put("accepted", accepted)
            .put("rejected", !accepted)
        // Matches only a Boolean true. A string "true" does not set the recovery state.
        if (metrics["recoveredAfterInterruption"] == true) {
            capture.put("recoveryState", "RECONCILED")
        }
        reasonCode?.let { capture.put("primaryRejectionReason", it) }
        // Metrics are written after the outcome fields, so a metric key that equals a capture
        // field, such as "outcome", overwrites that field.
        metrics.forEach { (key, value) -> capture.put(key, jsonValue(value)) }
        // A new rejection marks earlier rejected captures of the same view as not retained, so
        // only the latest rejection per view stays retained. supersededRejectedAssetIds reads this
        // flag.
        if (!accepted) {
            captures.values.filter {
                it.optString("viewId") == viewId && it.optString("assetId") != assetId && it.optString("outcome") == "REJECTED"
            }.forEach { it.put("retained", false) }
        }
        json.put("captures", JSONArray(captures.values))
        // imageRetained reports this capture's own retained flag after the step above, which is
        // still true unless an earlier call cleared it.
        val updatedJson = appendEvent(
            json,
            sessionId,
            DiagnosticEventInput(
                event = if (accepted) "ACCEPTED" else "REJECTED",
                category = if (accepted) "CALIBRATION" else "QUALITY_GATE",
                severity = if (accepted) "INFO" else "WARNING",
                stage = "post_capture_analysis",
                status = if (accepted) "ACCEPTED" else "REJECTED",
                reasonCode = reasonCode,
                view = viewId.takeIf { it.isNotBlank() },
                attemptId = capture.optLong("attemptId").takeIf { it > 0 },
                metrics = metrics + mapOf("imageCaptured" to true, "imageRetained" to capture.optBoolean("retained", true))
            )
        )
        // Recovered verdicts record an INFO recovery incident and return early, so the
        // repeated-rejection checks below never run for them.
        if (metrics["recoveredAfterInterruption"] == true) {
            return recordIncident(
                updatedJson,
                DiagnosticIncidentInput(
                    severity = "INFO",
                    category = "RECOVERY",
                    failureStage = "post_capture_recovery",
                    diagnosticCode = if (accepted) "CAPTURE_RECOVERED_ACCEPTED" else "CAPTURE_RECOVERED_REJECTED",
                    userFacingSummary = if (accepted) "Calibration recovery verified the saved photo as accepted." else "Calibration recovery verified the saved photo as rejected.",
                    technicalSummary = "A photo persisted before its post-capture decision and its terminal outcome was restored idempotently.",
                    recoveryAvailable = false
                )
            ).toString()
        }
        val updated = updatedJson
        // The count covers every rejected capture of the view, whether retained or not. Reasons
        // may differ as long as each is a framing code: feet_cropped, then torso_too_small, then
        // wrong_direction gives 3 and a HIGH incident.
        if (!accepted && framingRejectionOccurrences(updated, viewId) >= REPEATED_REJECTION_THRESHOLD) {
            return recordIncident(
                updated,
                DiagnosticIncidentInput(
                    severity = "HIGH",
                    category = "CAPTURE_RETRY",
                    failureStage = "post_capture_quality_gate",
                    diagnosticCode = "REPEATED_FRAMING_REJECTION",
                    userFacingSummary = "$viewId was repeatedly rejected by the framing quality gate.",
                    technicalSummary = "Three or more retained attempts for the same calibration view failed a framing, contour, or visible-landmark requirement. Processing exceptions remain classified separately.",
                    recoveryAvailable = true
                )
            ).toString()
        }
        // Reached only when the framing check did not return. A null reasonCode never matches,
        // because optString returns a string, so the count stays 0. After the threshold, each
        // further matching rejection increments the same open incident.
        if (!accepted && rejectedOccurrences(updated, viewId, reasonCode) >= REPEATED_REJECTION_THRESHOLD) {
            return recordIncident(
                updated,
                DiagnosticIncidentInput(
                    severity = "WARNING",
                    category = "CAPTURE_RETRY",
                    failureStage = "post_capture_analysis",
                    diagnosticCode = reasonCode ?: "CAPTURE_REJECTED",
                    userFacingSummary = "$viewId needs another photo.",
                    technicalSummary = "The same calibration view was rejected repeatedly for the same reason.",
                    recoveryAvailable = true
                )
            ).toString()
        }
        return updated.toString()
    }

    /**
     * Sets only the device field and logs no event.
     */
    fun attachSourceDevice(existing: String?, deviceId: String): String =
        parse(existing).put("sourceDeviceId", deviceId).toString()

    /**
     * Writes the final engine result, the per-measurement diagnostics and the verification output,
     * then logs ANALYSIS_COMPLETED.
     */
    fun complete(
        existing: String?,
        finalStatus: String,
        calibration: PersonalCalibrationEngineV8.CalibrationResult,
        verifiedChanges: List<VerifiedChange> = emptyList()
    ): String {
        val json = parse(existing)
        // completedAt is read back on the line that calls MeasurementVerification, so the root and
        // the verification evaluation use the same instant string.
        json.put("schemaVersion", SCHEMA_VERSION)
            .put("diagnosticSchemaVersion", SCHEMA_VERSION)
            .put("sessionType", "CALIBRATION")
            .put("operationType", "CALIBRATION")
            .put("captureState", finalStatus)
            .put("completedAt", Instant.now().toString())
            .put("engine8", calibration.toJson())
        val measurements = JSONObject()
        // Keyed by measurement name, so a repeated name keeps the last diagnostic.
        calibration.measurementDiagnostics.forEach { diagnostic ->
            measurements.put(diagnostic.measurement, diagnostic.toJson())
        }
        json.put("measurements", measurements)
        // The success flag is true only when finalStatus is exactly "CALIBRATION_COMPLETED".
        MeasurementVerification.write(
            json,
            MeasurementVerification.evaluateCalibration(calibration, finalStatus == "CALIBRATION_COMPLETED", json.optString("completedAt")),
            changes = verifiedChanges
        )
        // Read from the record, so it is "" if calibrationRoot never ran on it.
        val sessionId = json.optString("sessionId")
        // Any other status is logged at WARNING, and no incident is opened here.
        return appendEvent(
            json,
            sessionId,
            DiagnosticEventInput(
                event = "ANALYSIS_COMPLETED",
                category = "ENGINE8",
                severity = if (finalStatus == "CALIBRATION_COMPLETED") "INFO" else "WARNING",
                stage = "final_calibration",
                status = finalStatus,
                metrics = mapOf("measurementCount" to calibration.measurementDiagnostics.size)
            )
        ).toString()
    }

    /**
     * Closes a calibration as failed, logs ANALYSIS_FAILED and records a HIGH terminal incident
     * whose code is reasonCode.
     */
    fun terminalFailure(
        existing: String?,
        sessionId: String,
        reasonCode: String,
        reasonMessage: String? = null
    ): String {
        val json = parse(existing)
        // engine8 is replaced by a failure stub, discarding any earlier result held there.
        json.put("schemaVersion", SCHEMA_VERSION)
            .put("diagnosticSchemaVersion", SCHEMA_VERSION)
            .put("sessionType", "CALIBRATION")
            .put("operationType", "CALIBRATION")
            .put("captureState", "FAILED_DIAGNOSTIC")
            .put("completedAt", Instant.now().toString())
            .put("engine8", JSONObject().put("status", "FAILED").put("reasonCode", reasonCode))
        // acceptedViewIds reads the string that was passed in. This update adds no ACCEPTED event,
        // so the count matches the new record.
        val updatedJson = appendEvent(
            json,
            sessionId,
            DiagnosticEventInput(
                event = "ANALYSIS_FAILED",
                category = "ENGINE8",
                severity = "FAILURE",
                stage = "final_calibration",
                status = "FAILED_DIAGNOSTIC",
                reasonCode = reasonCode,
                reasonMessage = reasonMessage,
                metrics = mapOf("acceptedViewCount" to acceptedViewIds(existing).size)
            )
        )
        // The event goes through appendEvent rather than appendEventAndIncident, so the incident
        // below is the only one created, with CALIBRATION_TERMINAL as category.
        return recordIncident(
            updatedJson,
            DiagnosticIncidentInput(
                severity = "HIGH",
                category = "CALIBRATION_TERMINAL",
                failureStage = "final_calibration",
                diagnosticCode = reasonCode,
                userFacingSummary = "Calibration could not be completed. Your accepted photos are retained for recovery.",
                technicalSummary = (reasonMessage ?: "Terminal calibration processing did not complete.").take(300),
                recoveryAvailable = true
            )
        ).toString()
    }

    /**
     * Sets neither sessionType nor any ids, and uses interruptedAt as completedAt. FAILURE
     * severity makes appendEventAndIncident open a HIGH APP_LIFECYCLE incident, with recovery
     * marked available when any capture exists.
     */
    fun interruptedSession(
        existing: String?,
        sessionId: String,
        interruptedAt: String = Instant.now().toString()
    ): String {
        val json = parse(existing)
        json.put("schemaVersion", SCHEMA_VERSION)
            .put("diagnosticSchemaVersion", SCHEMA_VERSION)
            .put("captureState", "FAILED_DIAGNOSTIC")
            .put("completedAt", interruptedAt)
        return appendEventAndIncident(
            json,
            sessionId,
            DiagnosticEventInput(
                event = "SESSION_INTERRUPTED",
                category = "APP_LIFECYCLE",
                severity = "FAILURE",
                stage = "capture_session",
                status = "FAILED_DIAGNOSTIC",
                reasonCode = "calibration_session_interrupted",
                reasonMessage = "The application restarted before the calibration session reached a terminal result.",
                timestamp = interruptedAt
            )
        ).toString()
    }

    /**
     * Same as interruptedSession but for scans, and captureState is left as it was.
     */
    fun interruptedScan(
        existing: String?,
        scanId: String,
        interruptedAt: String = Instant.now().toString()
    ): String {
        val json = parse(existing)
        json.put("schemaVersion", SCHEMA_VERSION)
            .put("diagnosticSchemaVersion", SCHEMA_VERSION)
            .put("completedAt", interruptedAt)
        return appendEventAndIncident(
            json,
            scanId,
            DiagnosticEventInput(
                event = "SCAN_SESSION_INTERRUPTED",
                category = "APP_LIFECYCLE",
                severity = "FAILURE",
                stage = "scan_capture_session",
                status = "FAILED",
                reasonCode = "scan_session_interrupted",
                reasonMessage = "The application restarted before the scan reached a terminal result.",
                timestamp = interruptedAt
            )
        ).toString()
    }

    /**
     * A capture with no retained key defaults to retained, so only captures that
     * recordCaptureOutcome explicitly superseded are returned.
     */
    fun supersededRejectedAssetIds(existing: String?): Set<String> = parse(existing)
        .optJSONArray("captures")
        ?.let { captures -> (0 until captures.length()).mapNotNull { index -> captures.optJSONObject(index) } }
        .orEmpty()
        .filter { it.optString("outcome") == "REJECTED" && !it.optBoolean("retained", true) }
        .mapNotNull { it.optString("assetId").takeIf(String::isNotBlank) }
        .toSet()

    /**
     * Built from the events log, not from captures. ACCEPTED events are INFO and trimming drops
     * INFO first, so once the log has been trimmed, older accepted views can be missing.
     * Unknown-asset acceptances carry no view and add nothing.
     */
    fun acceptedViewIds(existing: String?): Set<String> = parse(existing)
        .optJSONArray("events")
        ?.let { events -> (0 until events.length()).mapNotNull { index -> events.optJSONObject(index) } }
        .orEmpty()
        .filter { it.optString("event") == "ACCEPTED" }
        .mapNotNull { it.optString("view").takeIf(String::isNotBlank) }
        .toSet()

    /**
     * Builds a size-limited event entry, inserts or replaces it by id, and trims the log to
     * MAX_EVENTS. The root is changed in place and also returned.
     */
    private fun appendEvent(root: JSONObject, scanOrSessionId: String, event: DiagnosticEventInput): JSONObject {
        // Deterministic id, so repeating the same event replaces the earlier entry.
        val eventId = UUID.nameUUIDFromBytes(
            "melrotor:diagnostic:$scanOrSessionId:${event.event}:${event.attemptId ?: "-"}:${event.view ?: "-"}".toByteArray(StandardCharsets.UTF_8)
        ).toString()
        // The id is built from the full event name, while the stored name is cut to 80 characters.
        val item = JSONObject()
            .put("eventId", eventId)
            .put("timestamp", event.timestamp)
            .put("event", event.event.take(80))
            .put("category", event.category.take(80))
            .put("severity", event.severity.take(16))
        event.stage?.let { item.put("stage", it.take(120)) }
        event.status?.let { item.put("status", it.take(80)) }
        event.reasonCode?.let { item.put("reasonCode", it.take(160)) }
        event.reasonMessage?.let { item.put("reasonMessage", it.take(300)) }
        event.attemptId?.let { item.put("attemptId", it) }
        event.view?.let { item.put("view", it.take(80)) }
        val metrics = JSONObject()
        // With 30 metrics only the first 28 are kept. Two keys sharing their first 80 characters
        // collapse into one entry.
        event.metrics.entries.take(MAX_CONTEXT_ENTRIES).forEach { (key, value) -> metrics.put(key.take(80), jsonValue(value)) }
        if (metrics.length() > 0) item.put("context", metrics)
        // Existing entries without an eventId are dropped when the log is rebuilt. In the linked
        // map, replacing a key keeps its old position, so a repeated event keeps its place with
        // new content and timestamp.
        val eventsById = root.optJSONArray("events")
            ?.let { array -> (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) } }
            .orEmpty()
            .mapNotNull { existing -> existing.optString("eventId").takeIf(String::isNotBlank)?.let { it to existing } }
            .toMap(linkedMapOf())
        eventsById[eventId] = item
        val retained = eventsById.values.toMutableList()
        // Over the limit, drop the oldest INFO event first, otherwise the oldest event.
        while (retained.size > MAX_EVENTS) {
            // With 61 events whose first INFO entry is at index 5, index 5 is removed. If no event
            // is INFO, index 0 is removed.
            retained.removeAt(retained.indexOfFirst { it.optString("severity") == "INFO" }.takeIf { it >= 0 } ?: 0)
        }
        root.put("events", JSONArray(retained))
        return root
    }


    /**
     * Logs the event and, only for FAILURE severity, also records a HIGH incident under the
     * event's category and stage.
     */
    private fun appendEventAndIncident(
        root: JSONObject,
        scanOrSessionId: String,
        event: DiagnosticEventInput
    ): JSONObject {
        val updated = appendEvent(root, scanOrSessionId, event)
        // Compared without regard to case. HIGH or CRITICAL events do not open incidents through
        // this path.
        if (event.severity.uppercase(Locale.ROOT) != "FAILURE") return updated
        val code = event.reasonCode?.takeIf(String::isNotBlank) ?: event.event
        // Recovery counts as available when the event names an attempt or the record holds at
        // least one capture.
        val assetRecoveryAvailable = event.attemptId != null || (updated.optJSONArray("captures")?.length() ?: 0) > 0
        // The summary turns the category into plain words: APP_LIFECYCLE becomes "app lifecycle".
        return recordIncident(
            updated,
            DiagnosticIncidentInput(
                severity = "HIGH",
                category = event.category,
                failureStage = event.stage ?: "unknown",
                diagnosticCode = code,
                userFacingSummary = "A MelroTor ${event.category.lowercase(Locale.ROOT).replace('_', ' ')} step failed and needs attention.",
                technicalSummary = "${event.event} did not complete. Durable session evidence was retained${if (assetRecoveryAvailable) " with capture metadata" else " before a photo was persisted"}.",
                recoveryAvailable = assetRecoveryAvailable,
                assetMetadataAvailable = assetRecoveryAvailable,
                timestamp = event.timestamp
            )
        )
    }

    /**
     * Adds an incident or updates a matching open one, and bumps its count, timestamps and build
     * info. The root is changed in place.
     */
    private fun recordIncident(root: JSONObject, input: DiagnosticIncidentInput): JSONObject {
        val incidents = root.optJSONArray("incidents") ?: JSONArray()
        // An open match needs the same category, stage and code, and a missing status counts as
        // NEW. A RESOLVED incident is never reused, so a recurrence creates a new entry.
        val existing = (0 until incidents.length())
            .mapNotNull(incidents::optJSONObject)
            .firstOrNull {
                it.optString("category") == input.category &&
                    it.optString("failureStage") == input.failureStage &&
                    it.optString("diagnosticCode") == input.diagnosticCode &&
                    it.optString("status", "NEW") != "RESOLVED"
            }
        // The fingerprint uses profileId and sessionId, falling back to scanId only when the
        // sessionId key is absent. The same root ids and inputs therefore always give the same
        // incidentId.
        val incident = existing ?: JSONObject().also { item ->
            val fingerprint = listOf(
                root.optString("profileId"),
                root.optString("sessionId", root.optString("scanId")),
                input.category,
                input.failureStage,
                input.diagnosticCode
            ).joinToString(":")
            // The name-based UUID has its hyphens removed and is cut to 16 hex characters, then
            // uppercased. The stored id is "FS-INC-" followed by those 16 characters.
            val identifier = UUID.nameUUIDFromBytes("melrotor:incident:$fingerprint".toByteArray(StandardCharsets.UTF_8))
                .toString()
                .replace("-", "")
                .take(16)
                .uppercase(Locale.ROOT)
            // occurrenceCount starts at 0 and the shared update below adds one, so a new incident
            // reads 1.
            item.put("incidentId", "FS-INC-$identifier")
                .put("createdAt", input.timestamp)
                .put("firstSeenAt", input.timestamp)
                .put("occurrenceCount", 0)
                .put("status", "NEW")
                .put("category", input.category.take(80))
                .put("failureStage", input.failureStage.take(120))
                .put("diagnosticCode", input.diagnosticCode.take(160))
                .put("userFacingSummary", input.userFacingSummary.take(300))
                .put("technicalSummary", input.technicalSummary.take(300))
            incidents.put(item)
        }
        val currentSeverityRank = severityRank(incident.optString("severity", "INFO"))
        // Severity only rises. A HIGH incident recorded again at WARNING stays HIGH.
        if (severityRank(input.severity) > currentSeverityRank) incident.put("severity", input.severity)
        // The recovery flags and app version are overwritten with the values from the latest
        // occurrence.
        incident.put("updatedAt", input.timestamp)
            .put("lastSeenAt", input.timestamp)
            .put("occurrenceCount", incident.optInt("occurrenceCount", 0) + 1)
            .put("recoveryAvailable", input.recoveryAvailable)
            .put("assetMetadataAvailable", input.assetMetadataAvailable)
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
        root.put("incidents", incidents)
        return root
    }

    /**
     * Compared without regard to case. Unknown or empty values rank 1, the same as INFO.
     */
    private fun severityRank(value: String): Int = when (value.uppercase(Locale.ROOT)) {
        "CRITICAL" -> 4
        "FAILURE", "HIGH" -> 3
        "WARNING" -> 2
        else -> 1
    }

    /**
     * Shared body of the recovery markers and recordCaptureRecoveryFailure. It changes only
     * captures that have no terminal outcome.
     */
    private fun updateCaptureRecovery(
        existing: String?,
        sessionId: String,
        assetId: String,
        recoveryState: String,
        eventName: String,
        timestamp: String,
        reasonCode: String?
    ): String {
        val json = parse(existing)
        val captures = capturesById(json)
        val capture = captures[assetId] ?: return json.toString()
        // A capture that is already ACCEPTED or REJECTED is never reopened. The record comes back
        // re-serialised with no event.
        if (capture.optString("outcome", "PENDING") in setOf("ACCEPTED", "REJECTED")) return json.toString()
        // Writing the pending fields explicitly means captures that lacked them gain them.
        capture.put("outcome", "PENDING")
            .put("outcomeState", "UNRESOLVED")
            .put("recoveryState", recoveryState)
            .put("recoveryUpdatedAt", timestamp)
        // Only set when a code is given. A later call without a code leaves the earlier failure
        // code in place.
        reasonCode?.let { capture.put("recoveryFailureCode", it.take(160)) }
        json.put("captures", JSONArray(captures.values))
        // Only RECOVERY_FAILED logs at WARNING, and none of these events reaches FAILURE, so no
        // incident is opened here.
        return appendEvent(
            json,
            sessionId,
            DiagnosticEventInput(
                event = eventName,
                category = "RECOVERY",
                severity = if (eventName == "RECOVERY_FAILED") "WARNING" else "INFO",
                stage = "post_capture_recovery",
                status = recoveryState,
                reasonCode = reasonCode,
                attemptId = capture.optLong("attemptId").takeIf { it > 0 },
                view = capture.optString("viewId").takeIf(String::isNotBlank),
                metrics = mapOf("assetId" to assetId, "processingEngine" to capture.optString("processingEngine", "ENGINE8")),
                timestamp = timestamp
            )
        ).toString()
    }

    /**
     * Counts this view's rejected captures whose primary reason is any framing code. The reasons
     * need not match each other.
     */
    private fun framingRejectionOccurrences(root: JSONObject, viewId: String): Int = root.optJSONArray("captures")
        ?.let { captures -> (0 until captures.length()).mapNotNull { index -> captures.optJSONObject(index) } }
        .orEmpty()
        .count {
            it.optString("viewId") == viewId &&
                it.optString("outcome") == "REJECTED" &&
                it.optString("primaryRejectionReason") in FRAMING_REJECTION_CODES
        }

    /**
     * Reason codes that count toward REPEATED_FRAMING_REJECTION. That check runs before the
     * same-reason check.
     */
    private val FRAMING_REJECTION_CODES = setOf(
        "body_not_detected",
        "full_body_framing_uncertain",
        "feet_cropped",
        "feet_near_edge",
        "feet_not_clear",
        "floor_mask_uncertain",
        "torso_not_detected",
        "torso_too_small",
        "torso_edges_missing",
        "torso_edges_out_of_frame",
        "torso_contour_unclear",
        "visible_side_landmarks_unclear",
        "wrong_direction"
    )

    /**
     * Counts this view's rejected captures whose primary reason equals reasonCode exactly. This
     * count is used only when the framing count stayed below the threshold.
     */
    private fun rejectedOccurrences(root: JSONObject, viewId: String, reasonCode: String?): Int = root.optJSONArray("captures")
        ?.let { captures -> (0 until captures.length()).mapNotNull { index -> captures.optJSONObject(index) } }
        .orEmpty()
        .count {
            it.optString("viewId") == viewId &&
                it.optString("outcome") == "REJECTED" &&
                it.optString("primaryRejectionReason") == reasonCode
        }

    /**
     * Null input, malformed text or JSON that is not an object all yield an empty object. The
     * earlier contents are then dropped rather than an error being raised.
     */
    private fun parse(existing: String?): JSONObject = existing?.let {
        runCatching { JSONObject(it) }.getOrDefault(JSONObject())
    } ?: JSONObject()

    /**
     * Ids, profile and build fields are rewritten on each call. createdAt and captureState are
     * kept when non-blank, so a "FAILED_DIAGNOSTIC" state survives a later startCalibration.
     * viewOrder follows CalibrationStep declaration order.
     */
    private fun calibrationRoot(existing: String?, sessionId: String, profileId: String, createdAt: String): JSONObject =
        parse(existing).apply {
            put("schemaVersion", SCHEMA_VERSION)
                .put("diagnosticSchemaVersion", SCHEMA_VERSION)
                .put("sessionType", "CALIBRATION")
                .put("operationType", "CALIBRATION")
                .put("sessionId", sessionId)
                .put("profileId", profileId)
                .put("createdAt", optString("createdAt").ifBlank { createdAt })
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("appVersionCode", BuildConfig.VERSION_CODE)
                .put("buildVariant", BuildConfig.ENVIRONMENT)
                .put("captureState", optString("captureState").ifBlank { "CAPTURING" })
                .put("viewOrder", JSONArray(CalibrationStep.entries.map { it.eventName }))
        }

    /**
     * Same rules as calibrationRoot, but writes scanId and sets no captureState or viewOrder.
     */
    private fun scanRoot(existing: String?, scanId: String, profileId: String, createdAt: String): JSONObject =
        parse(existing).apply {
            put("schemaVersion", SCHEMA_VERSION)
                .put("diagnosticSchemaVersion", SCHEMA_VERSION)
                .put("sessionType", "SCAN")
                .put("operationType", "SCAN")
                .put("scanId", scanId)
                .put("profileId", profileId)
                .put("createdAt", optString("createdAt").ifBlank { createdAt })
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("appVersionCode", BuildConfig.VERSION_CODE)
                .put("buildVariant", BuildConfig.ENVIRONMENT)
        }

    /**
     * Captures without an assetId are left out. For a duplicated id the later object wins but
     * keeps the first position. Callers change these objects and then rewrite "captures" from
     * values.
     */
    private fun capturesById(root: JSONObject): LinkedHashMap<String, JSONObject> =
        root.optJSONArray("captures")
            ?.let { array -> (0 until array.length()).mapNotNull { index -> array.optJSONObject(index) } }
            .orEmpty()
            .mapNotNull { item -> item.optString("assetId").takeIf { it.isNotBlank() }?.let { it to item } }
            .toMap(linkedMapOf())

    /**
     * Makes values fit for JSON: null and non-finite doubles or floats become JSONObject.NULL.
     * Iterables keep their first 16 elements, converted the same way, so listOf(1.0, NaN) becomes
     * [1.0, null]. Anything else, including maps, becomes its toString with line breaks turned
     * into spaces, cut to 300 characters.
     */
    private fun jsonValue(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is Double -> if (value.isFinite()) value else JSONObject.NULL
        is Float -> if (value.isFinite()) value else JSONObject.NULL
        is Number, is Boolean -> value
        is Iterable<*> -> JSONArray(value.take(16).map(::jsonValue))
        else -> value.toString().replace('\n', ' ').replace('\r', ' ').take(300)
    }
}
