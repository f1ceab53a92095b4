/*
 * Holds the tunable thresholds for automatic capture: the hold durations, the sample gap, the
 * center movement and the scale change, with DEFAULT built from the constructor defaults.
 */
package com.melrotor.android.scan.calibration

data class CalibrationAutoCapturePolicy(
    val farStableHoldMillis: Long = 1_800L,
    val nearStableHoldMillis: Long = 1_500L,
    val maximumSampleGapMillis: Long = 900L,
    val maximumCenterMovement: Double = 0.032,
    val maximumScaleChangeRatio: Double = 0.055,
) {
    /**
     * With the defaults, near steps need a 1500 ms hold and far steps 1800 ms.
     */
    fun stableHoldMillis(near: Boolean): Long =
        if (near) nearStableHoldMillis else farStableHoldMillis

    companion object {
        val DEFAULT = CalibrationAutoCapturePolicy()
    }
}
