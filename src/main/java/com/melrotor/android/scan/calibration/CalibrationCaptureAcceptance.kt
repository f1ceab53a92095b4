/*
 * Decides whether a calibration capture is accepted, and returns a reason code plus a user-facing
 * message when it is not. Near steps go to decideClose, which checks side direction, torso
 * confidence, mask, torso span and the chest, waist and hip widths. Far steps pass outright when
 * the pose succeeded with confidence of at least 0.72 and quality of at least 0.75. Otherwise the
 * back view and the other views walk separate ordered ladders, and the first failing check picks
 * the message. Pose evidence only feeds foot classification for far non-back views.
 */
package com.melrotor.android.scan.calibration

object CalibrationCaptureAcceptance {
    /**
     * The first matching branch wins, so the order of checks decides which reason the user sees
     * when several checks fail.
     */
    fun decide(
        step: CalibrationStep,
        analysis: ViewAnalysis,
        poseEvidence: CalibrationReadinessSnapshot? = null,
    ): CalibrationCaptureDecision = if (step.near) {
        decideClose(step.view, analysis)
    } else if (
        analysis.success && analysis.averageConfidence >= 0.72 && analysis.qualityScore >= 0.75
    ) {
        // Reached only when success, confidence and quality all clear the gate. For example,
        // confidence 0.80 with quality 0.74 falls through to a rejection.
        pass()
    } else if (step.view == ScanView.BACK) {
        when {
            // A failed analysis that still has landmarks does not stop here and moves on to the
            // mask checks.
            !analysis.success && analysis.normalizedLandmarkCount == 0 ->
                reject(
                    code = "REAR_POSE_UNAVAILABLE",
                    message = "Rear pose not detected clearly. Keep your full body visible and face directly away from the camera.",
                )
            // The mask is checked before framing and confidence, so a missing mask is reported
            // ahead of low confidence.
            analysis.segmentationMaskCount < 1 || analysis.mask == null ->
                reject(
                    code = "REAR_SEGMENTATION_FAILED",
                    message = "Rear silhouette could not be separated from the background. Use a clear, well-lit background.",
                )
            // Framing trouble is detected by a substring match on the analysis message, so this
            // branch depends on that wording.
            analysis.message.contains("framing") ->
                reject(
                    code = "REAR_BODY_NOT_FULLY_FRAMED",
                    message = "Keep your full body, feet, and lower legs inside the frame.",
                )
            analysis.averageConfidence < 0.72 ->
                reject(
                    code = "REAR_POSE_LOW_CONFIDENCE",
                    message = "Rear pose not detected clearly. Stand still and face directly away from the camera.",
                )
            // If both scores clear their thresholds, the capture failed only through
            // analysis.success and lands in the generic else branch.
            analysis.qualityScore < 0.75 ->
                reject(
                    code = "REAR_CALIBRATION_GATE_FAILED",
                    message = "Keep your shoulders and hips square to the camera, then try again.",
                )
            else ->
                reject(
                    code = "REAR_CALIBRATION_GATE_FAILED",
                    message = "Keep your full body visible and face directly away from the camera.",
                )
        }
    } else {
        // Feet are classified only when pose evidence is given. Without it, footVisibility is null
        // and every foot branch below is skipped.
        val footVisibility = poseEvidence?.let { evidence ->
            CalibrationFootVisibilityPolicy.classify(
                CalibrationFootFrameEvidence(
                    leftAnkle = evidence.leftAnkle,
                    rightAnkle = evidence.rightAnkle,
                    leftHeel = evidence.leftHeel,
                    rightHeel = evidence.rightHeel,
                    leftFootIndex = evidence.leftFootIndex,
                    rightFootIndex = evidence.rightFootIndex,
                    maskBottomExtent = normalizedMaskBottom(analysis.mask),
                ),
            )
        }
        when {
            // Unlike the back ladder, this ladder ignores analysis.success and tests only the
            // landmark count.
            analysis.normalizedLandmarkCount == 0 ->
                reject("body_not_detected", "Step fully into frame so your whole body is visible.")
            // Foot classes are checked before the mask and confidence, so a CROPPED result is
            // reported even when confidence is also low.
            footVisibility == CalibrationFootVisibility.CROPPED ->
                reject("feet_cropped", "Move farther back and keep both feet inside the camera image.")
            footVisibility == CalibrationFootVisibility.NEAR_EDGE ->
                reject("feet_near_edge", "Move back slightly so there is a little floor below your feet.")
            footVisibility == CalibrationFootVisibility.LOW_CONFIDENCE ||
                footVisibility == CalibrationFootVisibility.NOT_DETECTED ->
                reject("feet_not_clear", "Try again. Make sure both feet are clearly visible.")
            footVisibility == CalibrationFootVisibility.MASK_UNCERTAIN ->
                reject(
                    "floor_mask_uncertain",
                    "Try again and hold still while MelroTor checks the floor around your feet.",
                )
            analysis.segmentationMaskCount < 1 || analysis.mask == null ->
                reject("body_mask_uncertain", "Try again. Keep your full body clearly visible and hold still.")
            analysis.message.contains("framing") ->
                reject("full_body_framing_uncertain", "Move back slightly, keep your whole body visible, and try again.")
            analysis.averageConfidence < 0.72 ->
                reject("pose_unstable", "Hold still and keep your whole body in frame.")
            analysis.qualityScore < 0.75 ->
                reject(
                    "quality_below_gate",
                    "Stand upright, hold still, and keep your full body clearly visible.",
                )
            else ->
                reject("post_capture_gate", "Keep your full body clearly visible, then try again.")
        }
    }

    /**
     * The step's average confidence and quality score play no part here. Near steps rely on
     * torsoConfidence and the mask's per-plane widths instead.
     */
    fun decideClose(
        view: ScanView,
        analysis: ViewAnalysis,
    ): CalibrationCaptureDecision = when {
        // Side views get a message naming the direction to turn, and other views get a generic
        // hint.
        analysis.sideDirectionReady == false -> when (view) {
            ScanView.LEFT_SIDE ->
                reject("wrong_direction", "Turn a little more to your left and keep your upper body visible.")
            ScanView.RIGHT_SIDE ->
                reject("wrong_direction", "Turn a little more to your right and keep your upper body visible.")
            else -> reject("wrong_direction", "Turn toward the requested side and try again.")
        }
        // Side views below 0.72 get an arm-and-turn hint, while other near views fall to the next
        // branch for the same threshold.
        analysis.torsoConfidence < 0.72 && (
            view == ScanView.LEFT_SIDE || view == ScanView.RIGHT_SIDE
        ) ->
            reject(
                "visible_side_landmarks_unclear",
                "Raise the arm facing the camera and turn a little more sideways so we can clearly see your torso.",
            )
        analysis.torsoConfidence < 0.72 ->
            reject("pose_unstable", "Hold still and keep your torso centered.")
        analysis.segmentationMaskCount < 1 || analysis.mask == null ->
            reject("torso_not_detected", "Step fully into frame and keep your torso visible.")
        // A missing span or one of 20 pixels or less is too small. For example, 20.0 is rejected
        // and 20.5 goes on.
        analysis.torsoSpanPixels == null || analysis.torsoSpanPixels <= 20.0 ->
            reject("torso_too_small", "Move closer while keeping both torso edges in frame.")
        // Every torso plane needs a measured width. The span test is repeated because a NaN span
        // makes the <= 20.0 comparison false and slips past the branch above.
        analysis.mask?.chestWidthPixels == null ||
            analysis.mask.waistWidthPixels == null ||
            analysis.mask.hipWidthPixels == null ||
            // a NaN torso span never passes the gate
            !(analysis.torsoSpanPixels > 20.0) -> {
            // If any missing plane had frame-rejected rows, the failure is blamed on framing
            // rather than on contour tracing.
            if (missingTorsoPlaneWasFrameRejected(analysis.mask)) {
                reject(
                    "torso_edges_out_of_frame",
                    "Keep your chest, waist, and hips inside the camera image, raise the arm facing the camera, and try again.",
                )
            } else {
                reject(
                    "torso_contour_unclear",
                    "Your pose was in frame, but MelroTor couldn’t trace every chest, waist, and hip edge. Use even lighting and a clear background, keep the arm raised, and try again.",
                )
            }
        }
        else -> pass()
    }

    /**
     * True when at least one plane lacks a width and has a positive frame-rejected row count. A
     * plane that has a width is ignored even if it had rejected rows.
     */
    private fun missingTorsoPlaneWasFrameRejected(
        mask: MaskGeometry?,
    ): Boolean = mask != null && (
        (mask.chestWidthPixels == null && mask.chestFrameRejectedRows > 0) ||
            (mask.waistWidthPixels == null && mask.waistFrameRejectedRows > 0) ||
            (mask.hipWidthPixels == null && mask.hipFrameRejectedRows > 0)
        )

    /**
     * Accepted decisions carry the code "accepted" and an empty message.
     */
    private fun pass() = CalibrationCaptureDecision(accepted = true, reasonCode = "accepted", actionableMessage = "")
    private fun reject(code: String, message: String) =
        CalibrationCaptureDecision(accepted = false, reasonCode = code, actionableMessage = message)
}
