/*
 * Serializable encrypted-message envelope carrying a key id, nonce, ciphertext and authenticated
 * metadata.
 */
package com.melrotor.android.security

import kotlinx.serialization.Serializable

/**
 * Version and algorithm default to 1 and the AES-256-GCM label when omitted.
 */
@Serializable
data class EncryptedEnvelopePayload(
    val version: Int = 1,
    val algorithm: String = "AES-256-GCM",
    val keyId: String,
    val nonce: String,
    val ciphertext: String,
    val authenticatedMetadata: AuthenticatedMetadata,
)
