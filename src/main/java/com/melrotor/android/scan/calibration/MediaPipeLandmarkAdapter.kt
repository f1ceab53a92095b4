package com.melrotor.android.scan.calibration

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

import unnamed.LandmarkFields
import unnamed.LandmarkRecord

internal object MediaPipeLandmarkAdapter {
    fun from(point: NormalizedLandmark) = CalibrationPoseLandmark(
        x = point.x().toDouble(),
        y = point.y().toDouble(),
        z = point.z().toDouble(),
        visibility = point.visibility().orElse(null)?.toDouble(),
        presence = point.presence().orElse(null)?.toDouble()
    )

    fun from(point: LandmarkRecord): CalibrationPoseLandmark {
        // Assumes every LandmarkRecord is also LandmarkFields. If it is not, the cast throws
        // ClassCastException.
        val fields = point as LandmarkFields
        return CalibrationPoseLandmark(
            x = fields.x.toDouble(),
            y = fields.y.toDouble(),
            z = fields.z.toDouble(),
            visibility = fields.visibility.orElse(null)?.toDouble(),
            presence = fields.presence.orElse(null)?.toDouble()
        )
    }

    /**
     * An unknown coordinate name or an unsupported point type yields NaN rather than throwing.
     */
    fun coordinate(point: Any?, coordinate: String): Double = when (point) {
        is NormalizedLandmark -> when (coordinate) {
            "x" -> point.x().toDouble()
            "y" -> point.y().toDouble()
            "z" -> point.z().toDouble()
            else -> Double.NaN
        }
        is LandmarkRecord -> when (coordinate) {
            "x" -> (point as LandmarkFields).x.toDouble()
            "y" -> (point as LandmarkFields).y.toDouble()
            "z" -> (point as LandmarkFields).z.toDouble()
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
     * Points of an unsupported type, including null, count as zero confidence.
     */
    fun confidence(point: Any?): Double = when (point) {
        is NormalizedLandmark -> from(point).confidence
        is LandmarkRecord -> from(point).confidence
        is CalibrationPoseLandmark -> point.confidence
        else -> 0.0
    }
}
