/*
 * Possible outcomes of running one body-fat model for a result.
 */
package com.melrotor.android.bodycomposition

enum class BodyFatModelStatus {
    USED,
    SKIPPED,
    REJECTED_IMPLAUSIBLE,
    EXCLUDED_OUTLIER,
}
