/*
 * Builds a capture asset record whose ID is derived from the session, the step and the attempt, so
 * repeating the same inputs yields the same ID.
 */
package com.melrotor.android.scan.calibration

import com.melrotor.android.domain.ScanAngle
import java.time.Instant
import java.util.UUID

object CalibrationCaptureAssetIdentity {
    /**
     * capturedAt defaults to the current instant in ISO-8601 UTC text, taken at call time.
     */
    fun forAttempt(
        sessionId: String,
        step: CalibrationStep,
        attemptId: Long,
        capturedAt: String = Instant.now().toString(),
    ): CalibrationCaptureAsset {
        // nameUUIDFromBytes produces a name-based (MD5, version 3) UUID, so the same session, step
        // event name and attempt always give one asset ID.
        val seed = "melrotor:calibration:$sessionId:${step.eventName}:$attemptId"
        return CalibrationCaptureAsset(
            assetId = UUID.nameUUIDFromBytes(seed.toByteArray(Charsets.UTF_8)).toString(),
            viewId = step.eventName,
            attemptId = attemptId,
            remoteAngle = step.remoteAngle(),
            capturedAt = capturedAt,
        )
    }

    /**
     * The when has no else branch, so it must cover all four ScanView values to compile.
     */
    private fun CalibrationStep.remoteAngle(): ScanAngle = when (view) {
        ScanView.FRONT -> ScanAngle.FRONT
        ScanView.LEFT_SIDE -> ScanAngle.LEFT
        ScanView.BACK -> ScanAngle.BACK
        ScanView.RIGHT_SIDE -> ScanAngle.RIGHT
    }
}
