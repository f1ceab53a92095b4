/*
 * Download stages produced by ManagedUpdateDownloadStateModel from integer status codes.
 */
package com.melrotor.android

enum class ManagedUpdateDownloadStage {
    WAITING,
    DOWNLOADING,
    PAUSED,
    SUCCEEDED,
    FAILED,
}
