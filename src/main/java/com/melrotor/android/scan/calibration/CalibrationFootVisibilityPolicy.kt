/*
 * Classifies one frame's foot landmarks and mask extent into a visibility outcome, checking in
 * order for absence, cropping, low confidence and closeness to the bottom edge.
 */
package com.melrotor.android.scan.calibration

internal object CalibrationFootVisibilityPolicy {
    fun classify(evidence: CalibrationFootFrameEvidence?): CalibrationFootVisibility {
        if (evidence == null) return CalibrationFootVisibility.NOT_DETECTED
        val landmarks = listOfNotNull(
            evidence.leftAnkle,
            evidence.rightAnkle,
            evidence.leftHeel,
            evidence.rightHeel,
            evidence.leftFootIndex,
            evidence.rightFootIndex,
        )
        if (landmarks.isEmpty()) return CalibrationFootVisibility.NOT_DETECTED
        val reliable = landmarks.filter(CalibrationLandmarkEvidence::reliable)
        // Only reliable landmarks count here, and the 0.005 tolerance lets points just outside the
        // unit square pass: y = 1.004 is not cropped.
        if (reliable.any { it.x < -0.005 || it.x > 1.005 || it.y < -0.005 || it.y > 1.005 }) {
            return CalibrationFootVisibility.CROPPED
        }
        if (reliable.size < 4) return CalibrationFootVisibility.LOW_CONFIDENCE
        val maxY = reliable.maxOf { it.y }
        // Null or non-finite extents are dropped, so a NaN never triggers the mask rules.
        val maskBottom = evidence.maskBottomExtent.takeIf { it != null && it.isFinite() }
        return when {
            maxY >= 0.995 && maskBottom != null && maskBottom >= 0.998 -> CalibrationFootVisibility.CROPPED
            // The mask reaches the bottom edge while the landmarks stop at or above 0.970, for
            // example maxY 0.95 with a mask extent of 0.999.
            maskBottom != null && maskBottom >= 0.998 && maxY <= 0.970 -> CalibrationFootVisibility.MASK_UNCERTAIN
            maxY > 0.970 -> CalibrationFootVisibility.NEAR_EDGE
            else -> CalibrationFootVisibility.SAFE
        }
    }
}
