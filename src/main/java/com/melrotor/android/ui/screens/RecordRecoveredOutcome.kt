/*
 * Records the accept or reject outcome of a calibration capture that was analysed after an
 * interruption. The outcome is tagged with pose, segmentation and quality figures taken from the
 * analysis bundle and the view analysis.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.MelroTorApplication
import com.melrotor.android.PendingCalibrationCaptureRecovery
import com.melrotor.android.domain.Profile
import com.melrotor.android.scan.calibration.CalibrationCaptureDecision
import com.melrotor.android.scan.calibration.MediaPipeWorkResult
import com.melrotor.android.scan.calibration.ViewAnalysis

internal suspend fun recordRecoveredOutcome(
    application: MelroTorApplication,
    profile: Profile,
    recovery: PendingCalibrationCaptureRecovery,
    decision: CalibrationCaptureDecision,
    bundle: MediaPipeWorkResult<CalibrationCaptureAnalysisBundle>,
    analysis: ViewAnalysis,
) {
    // rejectionReason is null for accepted captures and carries the decision's reason code
    // otherwise. poseDetected is true only for a confidence above zero, so 0.0 counts as no pose.
    // bundle.value must be non-null, since both pose reads use !!.
    application.container.recordCalibrationCaptureOutcome(
        profile = profile,
        sessionId = recovery.sessionId,
        step = recovery.step,
        attemptId = recovery.attemptId,
        accepted = decision.accepted,
        rejectionReason = decision.reasonCode.takeUnless { decision.accepted },
        metadata = mapOf(
            "recoveredAfterInterruption" to true,
            "poseDetected" to (bundle.value!!.poseSnapshot.confidence > 0.0),
            "poseConfidence" to bundle.value!!.poseSnapshot.confidence.toDouble(),
            "segmentationValid" to (analysis.mask != null),
            "silhouetteConfidence" to analysis.averageConfidence.toDouble(),
            "qualityScore" to analysis.qualityScore.toDouble(),
        ),
    )
}
