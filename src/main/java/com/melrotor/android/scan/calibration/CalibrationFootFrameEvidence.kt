/*
 * Holds one frame's foot evidence, where any of the six ankle, heel and foot-index landmarks may
 * be null and maskBottomExtent defaults to null.
 */
package com.melrotor.android.scan.calibration

internal data class CalibrationFootFrameEvidence(
    val leftAnkle: CalibrationLandmarkEvidence?,
    val rightAnkle: CalibrationLandmarkEvidence?,
    val leftHeel: CalibrationLandmarkEvidence?,
    val rightHeel: CalibrationLandmarkEvidence?,
    val leftFootIndex: CalibrationLandmarkEvidence?,
    val rightFootIndex: CalibrationLandmarkEvidence?,
    val maskBottomExtent: Double? = null,
)
