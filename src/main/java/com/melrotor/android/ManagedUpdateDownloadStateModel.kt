/*
 * Turns an integer status code, byte counts and a failure reason into a
 * ManagedUpdateDownloadState. Only RUNNING gets computed progress, and SUCCESSFUL is fixed at 100.
 */
package com.melrotor.android

import kotlin.ranges.coerceIn

object ManagedUpdateDownloadStateModel {
    const val PENDING = 1
    const val RUNNING = 2
    const val PAUSED = 4
    const val SUCCESSFUL = 8
    const val FAILED = 16

    fun evaluate(
        status: Int,
        downloadedBytes: Long,
        totalBytes: Long,
        failureReason: Int,
    ): ManagedUpdateDownloadState =
        when (status) {
            PENDING -> ManagedUpdateDownloadState(ManagedUpdateDownloadStage.WAITING)
            RUNNING -> ManagedUpdateDownloadState(
                ManagedUpdateDownloadStage.DOWNLOADING,
                progressPercent = if (totalBytes > 0L) {
                    // Clamped so a count above the total still reads 100 and a negative count
                    // reads 0.
                    val bounded = downloadedBytes.coerceIn(0L, totalBytes)
                    // Multiplying before dividing keeps integer division from truncating every
                    // partial value to 0.
                    val percent = (bounded * 100L) / totalBytes
                    percent.toInt()
                } else {
                    null
                },
            )
            PAUSED -> ManagedUpdateDownloadState(
                ManagedUpdateDownloadStage.PAUSED,
                failureReason = failureReason,
            )
            SUCCESSFUL -> ManagedUpdateDownloadState(
                ManagedUpdateDownloadStage.SUCCEEDED,
                progressPercent = 100,
            )
            FAILED -> ManagedUpdateDownloadState(
                ManagedUpdateDownloadStage.FAILED,
                failureReason = failureReason,
            )
            else -> ManagedUpdateDownloadState(
                ManagedUpdateDownloadStage.FAILED,
                failureReason = failureReason,
            )
        }
}
