package com.melrotor.android.security

/** Result of an app-lock action. */
data class AppLockActionResult(
    val success: Boolean,
    val failure: AppLockFailure? = null,
    val retryAfterMillis: Long = 0,
)
