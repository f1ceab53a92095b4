package com.melrotor.android.security

/** What the UI needs to know about the app lock; locked is only ever true while enabled. */
data class AppLockState(
    val enabled: Boolean = false,
    val locked: Boolean = false,
    val biometricEnabled: Boolean = false,
    val timeout: AppLockTimeout = AppLockTimeout.IMMEDIATELY,
)
