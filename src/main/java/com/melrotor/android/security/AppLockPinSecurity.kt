/*
 * Derives a 256-bit PBKDF2-HMAC-SHA256 key from a six-digit PIN and checks a PIN against the salt
 * and verifier stored in AppLockConfig. matches decodes both Base64 fields, calls derive with the
 * stored iteration count and compares the result in constant time, then wipes its buffers.
 */
package com.melrotor.android.security

import java.security.MessageDigest
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object AppLockPinSecurity {
    const val ITERATIONS: Int = 210_000
    private const val KEY_BITS: Int = 256
    private val format = Regex("^[0-9]{6}$")

    fun validFormat(pin: String): Boolean = format.matches(pin)

    fun derive(
        pin: String,
        salt: ByteArray,
        iterations: Int = ITERATIONS
    ): ByteArray {
        // Bad input throws IllegalArgumentException here, and matches turns that into false.
        require(validFormat(pin)) { "PIN must contain exactly six digits." }
        require(salt.size >= 16) { "PIN salt is too short." }
        require(iterations >= 100_000) { "PIN work factor is too low." }
        val chars = pin.toCharArray()
        return try {
            val spec = PBEKeySpec(chars, salt, iterations, KEY_BITS)
            try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .encoded
            } finally {
                spec.clearPassword()
            }
        } finally {
            // Wipe the PIN characters from memory.
            chars.fill('\u0000')
        }
    }

    fun matches(
        pin: String,
        config: AppLockConfig
    ): Boolean {
        if (!validFormat(pin) || !config.enabled) return false
        val salt = runCatching {
            Base64.getDecoder().decode(config.saltBase64)
        }.getOrNull() ?: return false
        val expected = runCatching {
            Base64.getDecoder().decode(config.verifierBase64)
        }.getOrNull() ?: return false
        // A salt under 16 bytes or a stored iteration count below 100,000 makes derive throw, so
        // such a config never unlocks.
        val derived = runCatching {
            derive(pin, salt, config.iterations)
        }.getOrNull() ?: return false
        return try {
            // isEqual does not stop at the first differing byte, and arrays of different lengths
            // compare false.
            MessageDigest.isEqual(expected, derived)
        } finally {
            salt.fill(0)
            expected.fill(0)
            derived.fill(0)
        }
    }
}
