/*
 * Lists the four outcomes a camera geometry comparison can report.
 */
package com.melrotor.android.scan.calibration

enum class CameraGeometryComparison {
    MATCH,
    COMPATIBLE,
    MISMATCH,
    INSUFFICIENT_METADATA
}
