/*
 * Estimates shoulder circumference from per-view measurements. The front/back views give the width
 * and the side views give the depth. Each average is taken over usable views that have a valid
 * span and scale, and both are passed to ShoulderCircumferenceEstimator.
 */
package com.melrotor.android.scan.calibration

import com.melrotor.android.scan.ShoulderCircumferenceEstimator

object PersonalCalibrationShoulderCircumference {
    /**
     * Either argument may be null when no matching view qualifies.
     */
    internal fun estimate(views: List<ScaledShoulderView>): Double? = ShoulderCircumferenceEstimator.estimate(
        frontBackWidth = axisAverage(views, ScanView.FRONT, ScanView.BACK),
        sideDepth = axisAverage(views, ScanView.RIGHT_SIDE, ScanView.LEFT_SIDE)
    )

    private fun axisAverage(
        views: List<ScaledShoulderView>,
        first: ScanView,
        second: ScanView
    ): Double? {
        val values = views
            .filter { view -> view.usable && (view.view == first || view.view == second) }
            .mapNotNull { view ->
                val span = view.shoulderSpanPixels
                val scale = view.inchesPerPixel
                // A view is dropped unless its span and scale are both finite and positive; for
                // example, 300 px × 0.05 in/px gives 15 inches.
                if (span?.isFinite() == true && scale?.isFinite() == true && span > 0.0 && scale > 0.0) {
                    span * scale
                } else {
                    null
                }
            }
        // For example, FRONT at 15.0 and BACK at 16.0 average to 15.5; if no view qualifies, the
        // result is null.
        return if (values.isEmpty()) null else values.average()
    }
}
