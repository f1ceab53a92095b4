/*
 * Sets the wait after wrong PINs and decides when protected content may be shown.
 */
package com.melrotor.android.security

object AppLockPolicy {
    /**
     * Two or fewer failures give no delay, four give 15 s, and six or more give 60 s.
     */
    fun retryDelayMillis(failedAttempts: Int): Long =
        when {
            failedAttempts < 3 -> 0L
            failedAttempts == 3 -> 5_000L
            failedAttempts == 4 -> 15_000L
            failedAttempts == 5 -> 30_000L
            else -> 60_000L
        }

    fun exposesProtectedContent(state: AppLockState): Boolean = !state.enabled || !state.locked
}
