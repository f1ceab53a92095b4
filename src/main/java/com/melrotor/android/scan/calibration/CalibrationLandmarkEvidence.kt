/*
 * A landmark position with a confidence; reliable only when all values are finite and confidence
 * is at least 0.6.
 */
package com.melrotor.android.scan.calibration

data class CalibrationLandmarkEvidence(
    val x: Double,
    val y: Double,
    val confidence: Double,
) {
    val reliable: Boolean
        get() = x.isFinite() && y.isFinite() && confidence.isFinite() && confidence >= 0.6
}
