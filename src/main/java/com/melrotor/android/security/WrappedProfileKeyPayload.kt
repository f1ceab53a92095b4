/*
 * Holds one wrapped profile key, its key-agreement inputs and ciphertext, as a record that
 * kotlinx.serialization can encode and decode.
 */
package com.melrotor.android.security

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing version or algorithm takes its default value; every other field must be
 * present.
 */
@Serializable
data class WrappedProfileKeyPayload(
    val version: Int = 1,
    val algorithm: String = "P256-HKDF-SHA256+A256GCM",
    val keyId: String,
    val recipientType: String,
    val recipientId: String,
    val ephemeralPublicKey: String,
    val salt: String,
    val nonce: String,
    val ciphertext: String
)
