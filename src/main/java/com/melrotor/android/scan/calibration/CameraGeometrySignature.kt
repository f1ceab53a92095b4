package com.melrotor.android.scan.calibration

/**
 * Holds the comparable camera geometry that CameraGeometryDiagnostics.signature parses from a
 * record. Every field except schemaVersion may be null. Because it is a data class, two signatures
 * are equal only when every field matches, list contents included.
 */
data class CameraGeometrySignature(
    val schemaVersion: Int = CameraGeometryDiagnostics.SCHEMA_VERSION,
    val logicalCameraId: String? = null,
    val physicalCameraId: String? = null,
    val focalLengthMm: Double? = null,
    val zoomRatio: Double? = null,
    val cropWidth: Int? = null,
    val cropHeight: Int? = null,
    val activeArrayWidth: Int? = null,
    val activeArrayHeight: Int? = null,
    val captureWidth: Int? = null,
    val captureHeight: Int? = null,
    val distortionCorrectionMode: Int? = null,
    val intrinsicCalibration: List<Double>? = null,
    val distortionCoefficients: List<Double>? = null
)
