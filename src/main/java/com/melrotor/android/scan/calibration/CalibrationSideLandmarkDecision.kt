/*
 * Side-landmark check result: compared side confidences, which side should show, and the pass
 * flag.
 */
package com.melrotor.android.scan.calibration

internal data class CalibrationSideLandmarkDecision(
    val expectedVisibleConfidence: Double,
    val opposingConfidence: Double,
    val expectedVisibleSide: CalibrationAnatomicalSide?,
    val directionReady: Boolean,
)
