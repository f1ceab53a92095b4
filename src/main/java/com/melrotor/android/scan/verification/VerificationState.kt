/*
 * Outcome of verifying a measurement: verified, lower confidence, or withheld.
 */
package com.melrotor.android.scan.verification

enum class VerificationState {
    VERIFIED,
    LOWER_CONFIDENCE,
    WITHHELD,
}
