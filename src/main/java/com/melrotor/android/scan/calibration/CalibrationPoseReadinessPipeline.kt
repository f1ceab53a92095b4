/*
 * Turns one frame of pose landmarks into a CalibrationReadinessSnapshot saying whether calibration
 * capture may proceed, with a score, short label, message, readiness level and diagnostic token.
 * evaluate rejects a missing or short landmark list, picks one confidence value, checks
 * coordinates and torso geometry, and derives shoulder and hip measures shared by both modes. Near
 * mode hands these to evaluateNear, which judges torso placement alone. Far mode stays in evaluate
 * and adds a whole-body bounding box, head and foot cropping checks and the far readiness policy.
 * The object keeps no mutable state, so calls are independent.
 */
package com.melrotor.android.scan.calibration

import kotlin.math.abs

/** Evaluates calibration readiness from the 33 pose landmarks, in near (torso) or far (full body) mode. */
internal object CalibrationPoseReadinessPipeline {
    /**
     * Returns a snapshot for every input instead of throwing: RED for no pose or bad geometry,
     * otherwise the near or far result. frameWidth and frameHeight are copied into the snapshot
     * unchanged; all geometry works on the landmarks' normalized 0..1 coordinates.
     */
    fun evaluate(
        view: ScanView,
        landmarks: List<CalibrationPoseLandmark?>?,
        near: Boolean,
        frameWidth: Int,
        frameHeight: Int,
    ): CalibrationReadinessSnapshot {
        // Lists longer than 33 are accepted, and only indices 0..32 are read. Too few entries
        // leaves too little to measure, so this returns RED with pose_not_detected.
        if (landmarks == null || landmarks.size < LANDMARK_COUNT) {
            return CalibrationReadinessSnapshot(
                ready = false,
                score = 0.0,
                confidence = 0.0,
                shortLabel = "Find body",
                message = "Step into view so MelroTor can see your pose.",
                frameWidth = frameWidth,
                frameHeight = frameHeight,
                poseDetected = false,
                personPresent = false,
                fullBodyInFrame = false,
                readinessLevel = CalibrationReadinessLevel.RED,
                blockingReason = "pose_not_detected",
            )
        }
        // Near mode averages 4 torso indices; far mode averages 13, so a missing far point adds a
        // zero and lowers the mean.
        val requiredIndices = if (near) NEAR_REQUIRED_INDICES else FAR_REQUIRED_INDICES
        // Only side views get a side decision. Its confidences come from indices 11, 12, 23 and
        // 24, which the geometry below reads as shoulders and hips.
        val sideDecision = if (view == ScanView.LEFT_SIDE || view == ScanView.RIGHT_SIDE) {
            CalibrationSideLandmarkPolicy.evaluate(
                expectedView = view,
                leftShoulderConfidence = confidenceOrZero(landmarks, 11),
                leftHipConfidence = confidenceOrZero(landmarks, 23),
                rightShoulderConfidence = confidenceOrZero(landmarks, 12),
                rightHipConfidence = confidenceOrZero(landmarks, 24),
            )
        } else {
            // Front and back views leave this null, so later `?: true` defaults treat direction as
            // ready.
            null
        }
        // When a side decision exists, its expected-side confidence replaces the mean. Otherwise,
        // for example, near confidences 0.9, 0.9, 0.8 and 0.4 give 0.75, which passes the 0.7 gate
        // below.
        val modeVisibleConfidence = sideDecision?.expectedVisibleConfidence
            ?: requiredIndices.map { index -> confidenceOrZero(landmarks, index) }.average().coerceIn(0.0, 1.0)
        // Near mode only needs the torso points; far mode needs every landmark on screen.
        val coordinateIndices = if (near) NEAR_REQUIRED_INDICES else ALL_LANDMARK_INDICES
        // A null landmark counts as invalid here, because the safe call yields null and null !=
        // true. In far mode every one of the 33 points is checked, so the requireNotNull calls in
        // the far-only code below cannot fail on a null entry. Near mode checks only the torso, so
        // its foot evidence may hold nulls.
        coordinateIndices.forEach { index ->
            if (landmarks[index]?.hasFiniteImageCoordinates != true) {
                // Any null or non-finite point in the checked set ends the evaluation before
                // geometry is computed.
                return invalidGeometry(landmarks, modeVisibleConfidence, frameWidth, frameHeight)
            }
        }
        // Foot evidence is collected before the mode split, so both near and far snapshots report
        // it.
        val leftAnkle = evidenceOrNull(landmarks, 27)
        val rightAnkle = evidenceOrNull(landmarks, 28)
        val leftHeel = evidenceOrNull(landmarks, 29)
        val rightHeel = evidenceOrNull(landmarks, 30)
        val leftFootIndex = evidenceOrNull(landmarks, 31)
        val rightFootIndex = evidenceOrNull(landmarks, 32)
        val footEvidence = FootEvidence(leftAnkle, rightAnkle, leftHeel, rightHeel, leftFootIndex, rightFootIndex)
        val shoulderLeftX = xAt(landmarks, 11)
        val shoulderRightX = xAt(landmarks, 12)
        // averageFinite gives NaN if either side is non-finite; the finiteness check below catches
        // that NaN.
        val shoulderCenterX = averageFinite(shoulderLeftX, shoulderRightX)
        val shoulderY = averageFinite(yAt(landmarks, 11), yAt(landmarks, 12))
        val hipLeftX = xAt(landmarks, 23)
        val hipRightX = xAt(landmarks, 24)
        val hipCenterX = averageFinite(hipLeftX, hipRightX)
        val hipY = averageFinite(yAt(landmarks, 23), yAt(landmarks, 24))
        // centerX is the midpoint of the shoulder and hip centres. For example, a shoulder centre
        // of 0.48 and a hip centre of 0.52 give 0.50.
        val centerX = averageFinite(shoulderCenterX, hipCenterX)
        val torsoHeight = abs(hipY - shoulderY)
        val shoulderWidth = abs(shoulderLeftX - shoulderRightX)
        val hipWidth = abs(hipLeftX - hipRightX)
        // Horizontal drift between shoulder and hip centres stands in for a lean. It is compared
        // with 0.13 in postureReady.
        val verticalAxisOffset = abs(shoulderCenterX - hipCenterX)
        val geometryValues = listOf(shoulderCenterX, shoulderY, hipCenterX, hipY, centerX, torsoHeight, shoulderWidth, hipWidth, verticalAxisOffset)
        // Any non-finite derived value returns the same RED invalid_pose_geometry result as a bad
        // coordinate.
        if (geometryValues.any { value -> !value.isFinite() }) {
            return invalidGeometry(landmarks, modeVisibleConfidence, frameWidth, frameHeight)
        }
        // Front and back need wide shoulders and hips; side views need narrow ones. A shoulder
        // width of 0.13 passes both, because the ranges overlap between 0.105 and 0.185.
        val orientationReady = when (view) {
            ScanView.FRONT, ScanView.BACK -> shoulderWidth >= 0.105 && hipWidth >= 0.075
            ScanView.LEFT_SIDE, ScanView.RIGHT_SIDE -> shoulderWidth <= 0.185 && hipWidth <= 0.165
        }
        // These three checks are shared: near uses horizontalReady directly, and far passes
        // orientation and posture into its policy and score.
        val horizontalReady = centerX in 0.27..0.73
        val postureReady = verticalAxisOffset <= 0.13
        val confidenceReady = modeVisibleConfidence >= 0.7
        // Near mode returns here, so the full-body checks below run only in far mode.
        if (near) {
            return evaluateNear(
                view = view,
                frameWidthPx = frameWidth,
                frameHeightPx = frameHeight,
                modeVisibleConfidence = modeVisibleConfidence,
                confidenceReady = confidenceReady,
                centerX = centerX,
                horizontalReady = horizontalReady,
                shoulderY = shoulderY,
                hipY = hipY,
                torsoHeight = torsoHeight,
                orientationReady = orientationReady,
                directionReady = sideDecision?.directionReady ?: true,
                postureReady = postureReady,
                evidence = footEvidence,
            )
        }
        // The bounding box spans every landmark, face and hands included, not just the torso.
        val allY = ALL_LANDMARK_INDICES.map { index -> yAt(landmarks, index) }
        val allX = ALL_LANDMARK_INDICES.map { index -> xAt(landmarks, index) }
        val minimumY = allY.min()
        val maximumY = allY.max()
        val minimumX = allX.min()
        val maximumX = allX.max()
        // subjectCenterX is the bounding-box middle, unlike the torso-based centerX. For example,
        // x from 0.30 to 0.70 gives 0.50.
        val subjectCenterX = (minimumX + maximumX) * 0.5
        val footEvidenceValue = CalibrationFootFrameEvidence(
            leftAnkle = leftAnkle,
            rightAnkle = rightAnkle,
            leftHeel = leftHeel,
            rightHeel = rightHeel,
            leftFootIndex = leftFootIndex,
            rightFootIndex = rightFootIndex,
        )
        // The bounding-box height is used for the height score, the far policy's bodyHeight and
        // the snapshot's poseScale.
        val footSubjectHeight = maximumY - minimumY
        val footVisibility = CalibrationFootVisibilityPolicy.classify(footEvidenceValue)
        // Head confidence is the mean over indices 0..10. headVisible also needs every one of
        // those points inside 0..1 on both axes.
        val headConfidence = HEAD_INDICES.map { index -> requireNotNull(landmarks[index]).confidence }.average()
        val headVisible = headConfidence >= 0.6 && HEAD_INDICES.all { index ->
            xAt(landmarks, index) in 0.0..1.0 && yAt(landmarks, index) in 0.0..1.0
        }
        // Head points within 0.015 of the top or bottom edge count as cropped.
        val headTouchesEdge = HEAD_INDICES.any { index ->
            yAt(landmarks, index) <= 0.015 || yAt(landmarks, index) > 0.985
        }
        // Foot points may overshoot the frame by 0.005 before counting as outside, so y = 1.003 is
        // not yet cropped.
        val leftFootOutside = LEFT_FOOT_INDICES.any { index ->
            yAt(landmarks, index) < -0.005 || yAt(landmarks, index) > 1.005
        }
        val rightFootOutside = RIGHT_FOOT_INDICES.any { index ->
            yAt(landmarks, index) < -0.005 || yAt(landmarks, index) > 1.005
        }
        // Left and right clipping use only the silhouette indices, so head points 1–6, 9 and 10
        // never set these flags.
        val silhouetteLeft = SILHOUETTE_INDICES.minOf { index -> xAt(landmarks, index) }
        val silhouetteRight = SILHOUETTE_INDICES.maxOf { index -> xAt(landmarks, index) }
        val clippedLeft = silhouetteLeft <= 0.015
        val clippedRight = silhouetteRight >= 0.985
        // The first matching case wins. Image-edge cropping of head, feet or body comes before the
        // foot policy's verdict, and head clarity comes last.
        val structuralReason = when {
            headTouchesEdge -> "head_cropped"
            leftFootOutside && rightFootOutside -> "both_feet_cropped"
            leftFootOutside -> "left_foot_cropped"
            rightFootOutside -> "right_foot_cropped"
            clippedLeft -> "body_clipped_left"
            clippedRight -> "body_clipped_right"
            footVisibility == CalibrationFootVisibility.CROPPED -> "feet_cropped"
            footVisibility == CalibrationFootVisibility.NEAR_EDGE -> "feet_near_edge"
            footVisibility == CalibrationFootVisibility.LOW_CONFIDENCE || footVisibility == CalibrationFootVisibility.NOT_DETECTED -> "feet_not_clear"
            footVisibility == CalibrationFootVisibility.MASK_UNCERTAIN -> "floor_mask_uncertain"
            !headVisible -> "head_not_clear"
            else -> null
        }
        // Besides having no structural reason, every landmark must sit inside the 0.015 margins
        // and the foot policy must say SAFE. This box covers points, such as head x values, that
        // no structural reason checks.
        val calibrationSubjectVisible = structuralReason == null &&
            minimumY > 0.015 && maximumY < 0.985 && minimumX > 0.015 && maximumX < 0.985 &&
            footVisibility == CalibrationFootVisibility.SAFE
        // The far policy gets the chosen confidence, the bounding box and the shared flags; its
        // ready flag and guidance feed farReady, the reason and the label.
        val farDecision = CalibrationFarReadinessPolicy.evaluate(
            CalibrationFarReadinessInput(
                confidence = modeVisibleConfidence,
                bodyTop = minimumY,
                bodyBottom = maximumY,
                bodyCenterX = subjectCenterX,
                bodyHeight = footSubjectHeight,
                orientationReady = orientationReady,
                postureReady = postureReady,
                footVisibility = footVisibility,
            ),
        )
        // The `!= false` test is true when there is no side decision or when direction is ready;
        // only a side view facing the wrong way gets turn guidance.
        val sideTurnGuidance = when {
            sideDecision?.directionReady != false -> null
            view == ScanView.LEFT_SIDE -> "Turn more left"
            else -> "Turn more right"
        }
        // Capture is ready only when framing, the far policy and the facing direction all agree.
        val farReady = calibrationSubjectVisible && farDecision.ready && sideTurnGuidance == null
        // A low expected-side confidence on a side view is reported as an arm to raise, not as
        // general low confidence.
        val sideArmNotClear = (view == ScanView.LEFT_SIDE || view == ScanView.RIGHT_SIDE) &&
            sideDecision != null && sideDecision.expectedVisibleConfidence < 0.7
        // Reason priority: structural reason, then a wrong facing side, then a low-confidence side
        // arm, then the far policy's guidance turned into a token.
        val farReason = structuralReason
            ?: sideTurnGuidance?.diagnosticToken()
            ?: if (sideArmNotClear) "side_arm_not_clear" else farDecision.guidance.diagnosticToken()
        // The short label follows the same priority as farReason, with structural reasons mapped
        // to short phrases.
        val guidance = structuralReason?.structuralGuidance()
            ?: sideTurnGuidance
            ?: if (sideArmNotClear) "Raise arm" else farDecision.guidance
        // Only the image-edge and foot-cropping reasons in this set make the level RED. Softer
        // reasons such as feet_near_edge or head_not_clear leave it YELLOW.
        val structurallyBlocked = structuralReason in HARD_FRAMING_FAILURES
        // Six terms share equal weight. For example, confidence 0.8 with every other term at 1.0
        // gives (0.8 + 5) / 6 ≈ 0.967.
        val score = averageScore(
            modeVisibleConfidence,
            scoreFromRange(subjectCenterX, 0.24, 0.76),
            scoreFromRange(footSubjectHeight, 0.58, 0.94),
            if (calibrationSubjectVisible) 1.0 else 0.25,
            if (orientationReady) 1.0 else 0.45,
            if (postureReady) 1.0 else 0.55,
        )
        // The detailed message is chosen by reason first, with guidance as the fallback.
        val message = if (farReady) "Calibration Ready - hold still for automatic capture." else farGuidanceMessage(farReason, guidance)
        return CalibrationReadinessSnapshot(
            ready = farReady,
            score = score,
            confidence = modeVisibleConfidence,
            shortLabel = guidance,
            message = message,
            poseCenterX = subjectCenterX,
            poseCenterY = (minimumY + maximumY) * 0.5,
            poseScale = footSubjectHeight,
            frameWidth = frameWidth,
            frameHeight = frameHeight,
            bodyTopNormalized = minimumY,
            bodyBottomNormalized = maximumY,
            leftAnkle = leftAnkle,
            rightAnkle = rightAnkle,
            leftHeel = leftHeel,
            rightHeel = rightHeel,
            leftFootIndex = leftFootIndex,
            rightFootIndex = rightFootIndex,
            poseDetected = true,
            personPresent = true,
            headVisible = headVisible,
            feetVisible = footVisibility == CalibrationFootVisibility.SAFE,
            fullBodyInFrame = calibrationSubjectVisible,
            framingReady = calibrationSubjectVisible && subjectCenterX in 0.24..0.76 && footSubjectHeight in 0.58..0.94,
            poseReady = confidenceReady && postureReady && orientationReady && (sideDecision?.directionReady ?: true),
            readinessLevel = when {
                // Readiness takes precedence over the structural check when setting the level.
                farReady -> CalibrationReadinessLevel.GREEN
                structurallyBlocked -> CalibrationReadinessLevel.RED
                else -> CalibrationReadinessLevel.YELLOW
            },
            blockingReason = if (farReady) "ready" else farReason,
        )
    }

    /**
     * Judges upper-body framing only. Head and feet are reported as unknown (null), and
     * fullBodyInFrame is false. The level here is GREEN or YELLOW, never RED.
     */
    private fun evaluateNear(
        view: ScanView,
        frameWidthPx: Int,
        frameHeightPx: Int,
        modeVisibleConfidence: Double,
        confidenceReady: Boolean,
        centerX: Double,
        horizontalReady: Boolean,
        shoulderY: Double,
        hipY: Double,
        torsoHeight: Double,
        orientationReady: Boolean,
        directionReady: Boolean,
        postureReady: Boolean,
        evidence: FootEvidence,
    ): CalibrationReadinessSnapshot {
        // Shoulders must sit in the upper part of the frame, hips lower, and the torso must span
        // 26–68% of frame height.
        val shoulderBandReady = shoulderY in 0.05..0.54
        val hipBandReady = hipY in 0.42..0.96
        val heightReady = torsoHeight in 0.26..0.68
        val bandsReady = shoulderBandReady && hipBandReady && heightReady
        val ready = confidenceReady && horizontalReady && postureReady && directionReady && orientationReady && bandsReady
        // The first matching case wins. Facing direction comes before confidence, which comes
        // before centring, distance, orientation and posture.
        val guidance = when {
            !directionReady && view == ScanView.LEFT_SIDE -> "Turn more left"
            !directionReady && view == ScanView.RIGHT_SIDE -> "Turn more right"
            modeVisibleConfidence < 0.7 && (view == ScanView.LEFT_SIDE || view == ScanView.RIGHT_SIDE) -> "Raise arm"
            modeVisibleConfidence < 0.7 -> "Hold still"
            centerX < 0.27 -> "Move right"
            centerX > 0.73 -> "Move left"
            torsoHeight < 0.26 -> "Move closer"
            torsoHeight > 0.68 || shoulderY < 0.05 || hipY > 0.96 -> "Move back"
            !orientationReady && (view == ScanView.LEFT_SIDE || view == ScanView.RIGHT_SIDE) -> "Turn sideways"
            !orientationReady -> "Face square"
            !postureReady -> "Stand straight"
            else -> "Ready"
        }
        // Five terms share equal weight. For example, a torsoHeight of 0.20 scores 1 − 0.06/0.42 ≈
        // 0.857.
        val score = averageScore(
            modeVisibleConfidence,
            scoreFromRange(centerX, 0.27, 0.73),
            scoreFromRange(torsoHeight, 0.26, 0.68),
            if (orientationReady) 1.0 else 0.45,
            if (postureReady) 1.0 else 0.55,
        )
        val message = if (ready) "Calibration Ready - hold still for automatic capture." else nearGuidanceMessage(guidance)
        // The torso stands in for the body: the shoulder and hip lines become bodyTop and
        // bodyBottom, and their midpoint becomes poseCenterY.
        return CalibrationReadinessSnapshot(
            ready = ready,
            score = score,
            confidence = modeVisibleConfidence,
            shortLabel = guidance,
            message = message,
            poseCenterX = centerX,
            poseCenterY = averageFinite(shoulderY, hipY),
            poseScale = torsoHeight,
            frameWidth = frameWidthPx,
            frameHeight = frameHeightPx,
            bodyTopNormalized = shoulderY,
            bodyBottomNormalized = hipY,
            leftAnkle = evidence.leftAnkle,
            rightAnkle = evidence.rightAnkle,
            leftHeel = evidence.leftHeel,
            rightHeel = evidence.rightHeel,
            leftFootIndex = evidence.leftFootIndex,
            rightFootIndex = evidence.rightFootIndex,
            poseDetected = true,
            personPresent = true,
            headVisible = null,
            feetVisible = null,
            fullBodyInFrame = false,
            framingReady = bandsReady && horizontalReady,
            poseReady = confidenceReady && postureReady && orientationReady && directionReady,
            readinessLevel = if (ready) CalibrationReadinessLevel.GREEN else CalibrationReadinessLevel.YELLOW,
            blockingReason = guidance.diagnosticToken(),
        )
    }

    /**
     * Shared RED result for a detected pose whose coordinates or derived geometry cannot be used.
     * It still reports whatever foot evidence exists and the chosen confidence.
     */
    private fun invalidGeometry(
        landmarks: List<CalibrationPoseLandmark?>,
        confidence: Double,
        frameWidthPx: Int,
        frameHeightPx: Int,
    ) = CalibrationReadinessSnapshot(
        ready = false,
        score = 0.1,
        confidence = confidence,
        shortLabel = "Hold still",
        message = "Hold still while MelroTor locks onto your body position.",
        frameWidth = frameWidthPx,
        frameHeight = frameHeightPx,
        leftAnkle = evidenceOrNull(landmarks, 27),
        rightAnkle = evidenceOrNull(landmarks, 28),
        leftHeel = evidenceOrNull(landmarks, 29),
        rightHeel = evidenceOrNull(landmarks, 30),
        leftFootIndex = evidenceOrNull(landmarks, 31),
        rightFootIndex = evidenceOrNull(landmarks, 32),
        poseDetected = true,
        personPresent = true,
        fullBodyInFrame = false,
        readinessLevel = CalibrationReadinessLevel.RED,
        blockingReason = "invalid_pose_geometry",
    )

    /**
     * For example, 0.4 and 0.6 give 0.5.
     */
    private fun averageFinite(first: Double, second: Double): Double =
        if (first.isFinite() && second.isFinite()) (first + second) * 0.5 else Double.NaN

    /** Averages the finite values and clamps the result to 0..1. */
    private fun averageScore(vararg values: Double): Double =
        values.filter { value -> value.isFinite() }.average().coerceIn(0.0, 1.0)

    /**
     * Returns 1.0 inside the range and decays linearly outside it. For example, 0.20 against
     * 0.24..0.76 is 0.04 short over a span of 0.52, giving ≈ 0.923. A span under 0.1 is treated as
     * 0.1, so narrow ranges do not fall off too steeply.
     */
    private fun scoreFromRange(value: Double, minimum: Double, maximum: Double): Double {
        if (!value.isFinite()) return 0.0
        if (value in minimum..maximum) return 1.0
        val nearestDistance = if (value < minimum) minimum - value else value - maximum
        return (1.0 - nearestDistance / maxOf(0.1, maximum - minimum)).coerceIn(0.0, 1.0)
    }

    /**
     * Maps near-mode short labels to full sentences; any unlisted label, including "Hold still",
     * gets the generic torso message.
     */
    private fun nearGuidanceMessage(guidance: String): String = when (guidance) {
        "Move back" -> "Move back slightly so both torso edges stay inside the frame."
        "Move closer" -> "Move closer until your chest, waist, and hips fill the torso guide."
        "Move left" -> "Move left to center your torso in the guide."
        "Move right" -> "Move right to center your torso in the guide."
        "Face square" -> "Face the camera squarely and keep your torso centered."
        "Turn sideways" -> "Turn a little more sideways and raise the arm facing the camera."
        "Raise arm" -> "Raise the arm facing the camera 30–45° so your torso outline stays clear."
        "Turn more left" -> "Turn a little more to your left and keep your upper body visible."
        "Turn more right" -> "Turn a little more to your right and keep your upper body visible."
        "Stand straight" -> "Stand naturally upright without leaning."
        else -> "Hold still and keep your chest, waist, and hips clearly visible."
    }

    /**
     * The reason token is matched first. Unmatched tokens fall back to the guidance label, so
     * "Move left" becomes "Move left to center yourself in the guide."
     */
    private fun farGuidanceMessage(reason: String, guidance: String): String = when (reason) {
        "head_cropped" -> "Move back until the top of your head and some space above it are visible."
        "feet_cropped", "both_feet_cropped" -> "Move back until both entire feet and some floor are visible."
        "left_foot_cropped" -> "Move back until your entire left foot and some floor are visible."
        "right_foot_cropped" -> "Move back until your entire right foot and some floor are visible."
        "feet_not_clear" -> "Make sure both feet are clearly visible, then hold still."
        "feet_near_edge" -> "Move back slightly so there is a little floor below your feet."
        "floor_mask_uncertain" -> "Hold still while MelroTor checks the floor around your feet."
        "head_not_clear" -> "Keep your full head visible and hold still."
        "body_clipped_left" -> "Move right until your left side and hand are inside the frame."
        "body_clipped_right" -> "Move left until your right side and hand are inside the frame."
        "side_arm_not_clear" -> "Raise the arm facing the camera 30–45° so your body outline stays clear."
        else -> when (guidance) {
            "Move back" -> "Move back until your head, feet, and a little floor are visible."
            "Move closer" -> "Move closer while keeping your whole body and feet visible."
            "Move left", "Move right" -> "$guidance to center yourself in the guide."
            "Face square" -> "Face square to the camera for this view."
            "Turn sideways" -> "Turn your shoulders and hips fully sideways."
            "Stand straight" -> "Stand naturally upright without leaning."
            else -> "Hold still while MelroTor checks your full-body position."
        }
    }

    /**
     * Reasons without their own case, such as floor_mask_uncertain or head_not_clear, become
     * "Adjust framing".
     */
    private fun String.structuralGuidance(): String = when (this) {
        "head_cropped" -> "Show full head"
        "feet_cropped", "both_feet_cropped" -> "Show both feet"
        "left_foot_cropped" -> "Show left foot"
        "right_foot_cropped" -> "Show right foot"
        "body_clipped_left" -> "Move right"
        "body_clipped_right" -> "Move left"
        "feet_not_clear" -> "Show feet clearly"
        "feet_near_edge" -> "Leave floor visible"
        else -> "Adjust framing"
    }

    /**
     * Builds a reason token from a short label. For example, "Turn more left" becomes
     * "turn_more_left".
     */
    private fun String.diagnosticToken(): String = if (this == "Ready") "ready" else lowercase().replace(' ', '_')

    /**
     * A missing index or null entry counts as zero confidence and lowers any average it joins.
     */
    private fun confidenceOrZero(
        landmarks: List<CalibrationPoseLandmark?>,
        index: Int,
    ): Double = landmarks.getOrNull(index)?.confidence ?: 0.0

    /**
     * getOrNull makes an out-of-range index give null, just like a null entry; otherwise x, y and
     * confidence are copied into evidence.
     */
    private fun evidenceOrNull(
        landmarks: List<CalibrationPoseLandmark?>,
        index: Int,
    ): CalibrationLandmarkEvidence? = landmarks.getOrNull(index)?.let { point ->
        CalibrationLandmarkEvidence(point.x, point.y, point.confidence)
    }

    private fun xAt(
        landmarks: List<CalibrationPoseLandmark?>,
        index: Int,
    ): Double {
        // Throws IllegalArgumentException on a null entry, so callers rely on the coordinate check
        // above.
        val point = requireNotNull(landmarks[index])
        return point.x
    }

    private fun yAt(
        landmarks: List<CalibrationPoseLandmark?>,
        index: Int,
    ): Double {
        // Same contract as xAt: the entry at this index must be non-null.
        val point = requireNotNull(landmarks[index])
        return point.y
    }

    /**
     * Carries the six foot points from evaluate into evaluateNear; far mode builds
     * CalibrationFootFrameEvidence from the same values.
     */
    data class FootEvidence(
        val leftAnkle: CalibrationLandmarkEvidence?,
        val rightAnkle: CalibrationLandmarkEvidence?,
        val leftHeel: CalibrationLandmarkEvidence?,
        val rightHeel: CalibrationLandmarkEvidence?,
        val leftFootIndex: CalibrationLandmarkEvidence?,
        val rightFootIndex: CalibrationLandmarkEvidence?,
    )

    /**
     * The readiness code relies on exactly this many points, indexed 0..32.
     */
    private const val LANDMARK_COUNT = 33
    private val ALL_LANDMARK_INDICES = (0 until LANDMARK_COUNT).toList()
    private val NEAR_REQUIRED_INDICES = listOf(11, 12, 23, 24)
    /**
     * Index 0 plus 11, 12 and 23–32, which the geometry and foot code use as shoulders, hips and
     * foot points.
     */
    private val FAR_REQUIRED_INDICES = listOf(0, 11, 12, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32)
    private val HEAD_INDICES = (0..10).toList()
    private val LEFT_FOOT_INDICES = listOf(27, 29, 31)
    private val RIGHT_FOOT_INDICES = listOf(28, 30, 32)
    /**
     * 25 indices: every point except head indices 1–6, 9 and 10.
     */
    private val SILHOUETTE_INDICES = listOf(
        0, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
        23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
    )
    private const val LANDMARK_CONFIDENCE_GATE = 0.6
    private const val FRAME_MARGIN_MIN = 0.015
    private const val FRAME_MARGIN_MAX = 0.985
    private const val OUT_OF_FRAME_MIN = -0.005
    private const val OUT_OF_FRAME_MAX = 1.005
    /**
     * Any structural reason in this set turns a far result RED; any other non-ready far result is
     * YELLOW.
     */
    private val HARD_FRAMING_FAILURES = setOf(
        "head_cropped",
        "left_foot_cropped",
        "right_foot_cropped",
        "both_feet_cropped",
        "feet_cropped",
        "body_clipped_left",
        "body_clipped_right",
    )

}
