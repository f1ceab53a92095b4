/*
 * Decides whether the subject is placed well enough for a far calibration capture, and picks one
 * short guidance phrase for them. evaluate works out the ready flag and the phrase separately from
 * the same input. The flag needs every condition to hold at once. The phrase names the first unmet
 * condition in a fixed priority order.
 */
package com.melrotor.android.scan.calibration

object CalibrationFarReadinessPolicy {
    fun evaluate(input: CalibrationFarReadinessInput): CalibrationFarReadinessDecision {
        val values = listOf(
            input.bodyTop,
            input.bodyBottom,
            input.bodyCenterX,
            input.bodyHeight
        )
        // Any NaN or infinite placement value stops evaluation early as not ready with "Hold
        // still". Confidence is not part of this check.
        if (values.any { !it.isFinite() }) {
            return CalibrationFarReadinessDecision(false, "Hold still")
        }
        val bodyFitsFrame = input.bodyTop >= 0.015 && input.bodyBottom <= 0.985
        val ready = input.confidence >= 0.70 &&
            bodyFitsFrame &&
            input.footVisibility == CalibrationFootVisibility.SAFE &&
            input.bodyHeight in 0.58..0.94 &&
            input.bodyCenterX in 0.24..0.76 &&
            input.orientationReady &&
            input.postureReady

        // Branch order sets the priority: foot problems come before confidence, then horizontal
        // centering, then size and framing, then orientation and posture. For example, bodyCenterX
        // 0.20 with SAFE feet and confidence 0.8 gives "Move right". The same frame with CROPPED
        // feet gives "Move back".
        val guidance = when {
            input.footVisibility == CalibrationFootVisibility.CROPPED -> "Move back"
            input.footVisibility == CalibrationFootVisibility.NEAR_EDGE -> "Leave floor visible"
            input.footVisibility == CalibrationFootVisibility.LOW_CONFIDENCE ||
                input.footVisibility == CalibrationFootVisibility.NOT_DETECTED -> "Show feet clearly"
            input.footVisibility == CalibrationFootVisibility.MASK_UNCERTAIN ||
                input.confidence < 0.70 -> "Hold still"
            input.bodyCenterX < 0.24 -> "Move right"
            input.bodyCenterX > 0.76 -> "Move left"
            // Framing overflow and a body that is too tall share one phrase. bodyHeight 0.96 gives
            // "Move back", while 0.50 falls through to "Move closer".
            !bodyFitsFrame || input.bodyHeight > 0.94 -> "Move back"
            input.bodyHeight < 0.58 -> "Move closer"
            !input.orientationReady -> "Adjust view"
            !input.postureReady -> "Stand straight"
            else -> "Ready"
        }
        return CalibrationFarReadinessDecision(ready, guidance)
    }
}
