/*
 * Classifies a scan's camera geometry against the geometry recorded at calibration as MATCH,
 * COMPATIBLE, MISMATCH or INSUFFICIENT_METADATA. The checks run in a fixed order. A missing or
 * non-version-1 signature comes first, then identifiers, then focal length and zoom within a 3%
 * relative tolerance, then crop and active-array sizes, capture aspect ratio, distortion mode, and
 * finally the coefficient lists. A field that is null on either side is skipped rather than
 * counted as a difference, so sparse signatures fall to COMPATIBLE.
 */
package com.melrotor.android.scan.calibration

import kotlin.math.abs

object CameraGeometryAudit {
    const val ENFORCEMENT_ENABLED: Boolean = false

    fun compare(
        calibration: CameraGeometrySignature?,
        scan: CameraGeometrySignature?,
    ): CameraGeometryComparison {
        if (
            calibration == null ||
            scan == null ||
            calibration.schemaVersion != 1 ||
            scan.schemaVersion != 1
        ) return CameraGeometryComparison.INSUFFICIENT_METADATA
        // A signature with none of logical id, focal length or capture width is treated as having
        // too little to compare.
        if (calibration.logicalCameraId == null && calibration.focalLengthMm == null && calibration.captureWidth == null) {
            return CameraGeometryComparison.INSUFFICIENT_METADATA
        }
        if (scan.logicalCameraId == null && scan.focalLengthMm == null && scan.captureWidth == null) {
            return CameraGeometryComparison.INSUFFICIENT_METADATA
        }
        if (
            calibration.physicalCameraId != null &&
            scan.physicalCameraId != null &&
            calibration.physicalCameraId != scan.physicalCameraId
        ) return CameraGeometryComparison.MISMATCH
        if (
            calibration.logicalCameraId != null &&
            scan.logicalCameraId != null &&
            calibration.logicalCameraId != scan.logicalCameraId
        ) return CameraGeometryComparison.MISMATCH
        if (materiallyDifferent(calibration.focalLengthMm, scan.focalLengthMm) ||
            materiallyDifferent(calibration.zoomRatio, scan.zoomRatio)
        ) return CameraGeometryComparison.MISMATCH
        if (
            calibration.cropWidth != null && scan.cropWidth != null &&
            calibration.cropHeight != null && scan.cropHeight != null &&
            (calibration.cropWidth != scan.cropWidth || calibration.cropHeight != scan.cropHeight)
        ) return CameraGeometryComparison.MISMATCH
        if (
            calibration.activeArrayWidth != null && scan.activeArrayWidth != null &&
            calibration.activeArrayHeight != null && scan.activeArrayHeight != null &&
            (calibration.activeArrayWidth != scan.activeArrayWidth || calibration.activeArrayHeight != scan.activeArrayHeight)
        ) return CameraGeometryComparison.MISMATCH
        // Only the aspect ratio is compared, and by exact double equality, so 4000x3000 and
        // 2000x1500 agree.
        if (
            calibration.captureWidth != null &&
            scan.captureWidth != null &&
            calibration.captureHeight != null &&
            scan.captureHeight != null &&
            calibration.captureWidth.toDouble() / calibration.captureHeight != scan.captureWidth.toDouble() / scan.captureHeight
        ) return CameraGeometryComparison.MISMATCH
        if (
            calibration.distortionCorrectionMode != null &&
            scan.distortionCorrectionMode != null &&
            calibration.distortionCorrectionMode != scan.distortionCorrectionMode
        ) return CameraGeometryComparison.MISMATCH
        if (materiallyDifferent(calibration.intrinsicCalibration, scan.intrinsicCalibration) ||
            materiallyDifferent(calibration.distortionCoefficients, scan.distortionCoefficients)
        ) return CameraGeometryComparison.MISMATCH
        // Once every check has passed, full equality gives MATCH. Any remaining difference,
        // including a field null on only one side, gives COMPATIBLE.
        return if (calibration == scan) CameraGeometryComparison.MATCH else CameraGeometryComparison.COMPATIBLE
    }

    private fun materiallyDifferent(left: Double?, right: Double?): Boolean {
        left ?: return false
        right ?: return false
        // The difference is relative to the larger magnitude, floored at 0.001 so that two zeros
        // do not divide by zero; 4.0 against 4.2 gives 0.2/4.2 ≈ 0.048, which is over 3%.
        val scale = maxOf(abs(left), abs(right), 0.001)
        return abs(left - right) / scale > 0.03
    }

    private fun materiallyDifferent(left: List<Double>?, right: List<Double>?): Boolean {
        left ?: return false
        right ?: return false
        // Lists of different lengths always differ; otherwise any element pair outside the
        // tolerance makes them differ.
        if (left.size != right.size) return true
        return left.zip(right).any { (a, b) -> materiallyDifferent(a, b) }
    }
}
