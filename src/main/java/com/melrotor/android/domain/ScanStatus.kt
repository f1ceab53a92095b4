/*
 * Lists the processing states a scan can take, serialized by constant name.
 */
package com.melrotor.android.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ScanStatus {
    DRAFT,
    CAPTURED,
    PROCESSING,
    READY,
    NEEDS_REVIEW,
    CALIBRATION_COMPLETED,
    FAILED,
    FAILED_DIAGNOSTIC,
}
