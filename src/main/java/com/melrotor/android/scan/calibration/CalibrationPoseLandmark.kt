package com.melrotor.android.scan.calibration

data class CalibrationPoseLandmark(
    val x: Double,
    val y: Double,
    val z: Double,
    val visibility: Double?,
    val presence: Double?,
) {
    val confidence: Double
        get() {
            // Neither visibility nor presence was supplied: fall back to the
            // neutral default instead of treating the landmark as unreliable.
            val values =
                listOfNotNull(visibility, presence)
                    .takeIf { it.isNotEmpty() }
                    ?: return DEFAULT_MISSING_CONFIDENCE
            // Any non-finite value zeroes the whole score. Otherwise the values are averaged and
            // clamped, so visibility 0.9 and presence 0.6 give 0.75.
            return if (values.all { it.isFinite() }) {
                values.average().coerceIn(0.0, 1.0)
            } else {
                0.0
            }
        }

    val hasFiniteImageCoordinates: Boolean
        get() = x.isFinite() && y.isFinite()

    private companion object {
        const val DEFAULT_MISSING_CONFIDENCE = 0.75
    }
}
