package com.melrotor.android.scan.calibration

/**
 * Terminal status of one generation-checked MediaPipe work item.
 */
enum class MediaPipeWorkStatus {
    COMPLETED,
    PAUSED_FOR_STILL,
    /**
     * The generation check failed for this work item.
     */
    STALE_GENERATION,
    SESSION_CLOSING,
}
