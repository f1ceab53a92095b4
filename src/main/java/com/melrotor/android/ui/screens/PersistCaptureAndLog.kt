/*
 * Records that a calibration photo was taken, stores the photo's JPEG bytes through the
 * application container, and writes the outcome to the capture event log. The diagnostic event is
 * sent before persisting, so it is recorded even if persisting later fails. The result of
 * persisting is returned to the caller.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.MelroTorApplication
import com.melrotor.android.domain.Profile
import com.melrotor.android.scan.calibration.CalibrationCaptureAsset
import com.melrotor.android.scan.calibration.CalibrationCaptureAttempt
import com.melrotor.android.scan.calibration.CalibrationCaptureEventLog
import com.melrotor.android.scan.calibration.CalibrationStep
import com.melrotor.android.scan.calibration.DiagnosticEventInput
import java.io.File

internal suspend fun persistCaptureAndLog(
    application: MelroTorApplication,
    profile: Profile,
    session: PersonalCalibrationSessionViewModel,
    attempt: CalibrationCaptureAttempt,
    step: CalibrationStep,
    captureFile: File,
    eventLog: CalibrationCaptureEventLog
): Result<CalibrationCaptureAsset> {
    // The metrics carry the file's size from File.length(), which is 0 if the file does not exist.
    application.container.recordCalibrationDiagnosticEvent(
        profile = profile,
        sessionId = session.sessionId,
        sessionCreatedAt = session.sessionCreatedAt,
        event = DiagnosticEventInput(
            event = "PHOTO_CAPTURED",
            category = "SCAN_CAPTURE",
            stage = "camera",
            status = "CAPTURED",
            attemptId = attempt.id,
            view = step.eventName,
            metrics = mapOf("bytes" to captureFile.length())
        )
    )
    // runCatching turns any exception from reading the file or persisting it into a failed Result,
    // so exactly one of the two log calls below runs.
    val result = runCatching {
        application.container.persistCalibrationCapture(
            profile = profile,
            sessionId = session.sessionId,
            sessionCreatedAt = session.sessionCreatedAt,
            step = step,
            captureAttemptId = attempt.id,
            jpegBytes = captureFile.readBytes()
        )
    }
    // On success, the log uses the stored asset's own viewId and assetId.
    result.onSuccess { asset ->
        eventLog.append(
            "CALIBRATION_CAPTURE_DURABLY_QUEUED",
            "view" to asset.viewId,
            "assetId" to asset.assetId
        )
    }
    // Only the exception's simple class name is logged, not its message.
    result.onFailure { error ->
        eventLog.append(
            "CALIBRATION_CAPTURE_PERSIST_ERROR",
            "view" to step.eventName,
            "type" to error::class.java.simpleName
        )
    }
    // The Result is returned unchanged, so callers get either the asset or the original exception.
    return result
}
