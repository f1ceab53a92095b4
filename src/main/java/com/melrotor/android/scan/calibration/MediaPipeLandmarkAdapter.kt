/*
 * Converts MediaPipe normalized and world landmarks into CalibrationPoseLandmark values of type
 * Double. It also reads coordinates and confidence uniformly from any of the three landmark types.
 */
package com.melrotor.android.scan.calibration

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

import com.google.mediapipe.tasks.components.containers.Landmark

internal object MediaPipeLandmarkAdapter {
    /**
     * Absent optional visibility and presence values become null.
     */
    fun from(point: NormalizedLandmark) = CalibrationPoseLandmark(
        x = point.x().toDouble(),
        y = point.y().toDouble(),
        z = point.z().toDouble(),
        visibility = point.visibility().orElse(null)?.toDouble(),
        presence = point.presence().orElse(null)?.toDouble()
    )

    fun from(point: Landmark): CalibrationPoseLandmark {
        // World landmarks carry the same five accessors as normalized ones.
        val fields = point
        return CalibrationPoseLandmark(
            x = fields.x().toDouble(),
            y = fields.y().toDouble(),
            z = fields.z().toDouble(),
            visibility = fields.visibility().orElse(null)?.toDouble(),
            presence = fields.presence().orElse(null)?.toDouble()
        )
    }

    /**
     * Reads one axis by name. An unknown name or object type gives NaN instead of throwing.
     */
    fun coordinate(point: Any?, coordinate: String): Double = when (point) {
        is NormalizedLandmark -> when (coordinate) {
            "x" -> point.x().toDouble()
            "y" -> point.y().toDouble()
            "z" -> point.z().toDouble()
            else -> Double.NaN
        }
        is Landmark -> when (coordinate) {
            "x" -> point.x().toDouble()
            "y" -> point.y().toDouble()
            "z" -> point.z().toDouble()
            else -> Double.NaN
        }
        is CalibrationPoseLandmark -> when (coordinate) {
            "x" -> point.x
            "y" -> point.y
            "z" -> point.z
            else -> Double.NaN
        }
        else -> Double.NaN
    }

    /**
     * MediaPipe landmarks are converted first, so their confidence comes from
     * CalibrationPoseLandmark; any other object gives 0.0.
     */
    fun confidence(point: Any?): Double = when (point) {
        is NormalizedLandmark -> from(point).confidence
        is Landmark -> from(point).confidence
        is CalibrationPoseLandmark -> point.confidence
        else -> 0.0
    }
}
