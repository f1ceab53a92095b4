/*
 * Holds the persisted app-lock settings: the enable flags, the timeout, the Base64 PIN salt and
 * verifier with their iteration count, and the failed-attempt throttle state.
 */
package com.melrotor.android.security

import kotlinx.serialization.Serializable

@Serializable
data class AppLockConfig(
    val formatVersion: Int = 1,
    val enabled: Boolean = false,
    val biometricEnabled: Boolean = false,
    val timeout: AppLockTimeout = AppLockTimeout.IMMEDIATELY,
    val saltBase64: String = "",
    val verifierBase64: String = "",
    val iterations: Int = AppLockPinSecurity.ITERATIONS,
    val failedAttempts: Int = 0,
    val retryNotBeforeEpochMillis: Long = 0L
)
