package com.melrotor.android.security

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Build

/**
 * Reports whether strong biometric unlock can be used on this device, as a short code for the
 * privacy screen and device diagnostics.
 */
class BiometricGate(private val context: Context) {
    fun capability(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "unsupported"
        val manager = context.getSystemService(BiometricManager::class.java) ?: return "unavailable"
        val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        } else {
            @Suppress("DEPRECATION")
            manager.canAuthenticate()
        }
        return when (status) {
            BiometricManager.BIOMETRIC_SUCCESS -> "available"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "not_enrolled"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "unavailable"
            else -> "unsupported"
        }
    }
}
