package com.melrotor.android.scan.calibration

/**
 * Side/front/back landmark policy.
 *
 * A side pose must show its expected body side at least about as clearly as the
 * opposing side. Each side's evidence is the average of its shoulder and hip
 * confidences.
 */
internal object CalibrationSideLandmarkPolicy {
    /**
     * The expected side may trail the opposing side by up to 0.12. Expected 0.60 against opposing
     * 0.72 passes, but 0.59 does not.
     */
    private const val DIRECTION_CONFIDENCE_TOLERANCE = 0.12

    fun evaluate(
        expectedView: ScanView,
        leftShoulderConfidence: Double,
        leftHipConfidence: Double,
        rightShoulderConfidence: Double,
        rightHipConfidence: Double,
    ): CalibrationSideLandmarkDecision {
        val leftSide = averageConfidence(leftShoulderConfidence, leftHipConfidence)
        val rightSide = averageConfidence(rightShoulderConfidence, rightHipConfidence)
        return when (expectedView) {
            // A left-side capture is expected to show the wearer's right side.
            ScanView.LEFT_SIDE -> sideDecision(
                expected = rightSide,
                opposing = leftSide,
                expectedSide = CalibrationAnatomicalSide.RIGHT,
            )

            // Mirror of LEFT_SIDE: a right-side capture must show the wearer's left side.
            ScanView.RIGHT_SIDE -> sideDecision(
                expected = leftSide,
                opposing = rightSide,
                expectedSide = CalibrationAnatomicalSide.LEFT,
            )

            // Direction is not checked here. Both confidences are the mean of the two side
            // averages, so they are always equal.
            ScanView.FRONT,
            ScanView.BACK -> CalibrationSideLandmarkDecision(
                expectedVisibleConfidence = averageConfidence(leftSide, rightSide),
                opposingConfidence = averageConfidence(leftSide, rightSide),
                expectedVisibleSide = null,
                directionReady = true,
            )
        }
    }

    private fun sideDecision(
        expected: Double,
        opposing: Double,
        expectedSide: CalibrationAnatomicalSide,
    ) = CalibrationSideLandmarkDecision(
        expectedVisibleConfidence = expected,
        opposingConfidence = opposing,
        expectedVisibleSide = expectedSide,
        directionReady = expected + DIRECTION_CONFIDENCE_TOLERANCE >= opposing,
    )

    /**
     * Non-finite inputs count as 0.0 and others are clamped to 0..1, so NaN and 0.8 average to
     * 0.4.
     */
    private fun averageConfidence(first: Double, second: Double): Double = listOf(first, second)
        .map { value -> if (value.isFinite()) value.coerceIn(0.0, 1.0) else 0.0 }
        .average()
}
