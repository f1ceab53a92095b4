/*
 * Holds the coordinator's work status and, when block ran, its value; otherwise the value is null.
 */
package com.melrotor.android.scan.calibration

data class MediaPipeWorkResult<T>(
    val status: MediaPipeWorkStatus,
    val value: T? = null
) {
    val completed: Boolean get() = status == MediaPipeWorkStatus.COMPLETED
}
