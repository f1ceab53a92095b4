/*
 * Serializable record of an encrypted scan asset's key ID, nonce, ciphertext hash, size and
 * authenticated metadata.
 */
package com.melrotor.android.security

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, version and algorithm may be missing when decoding and fall back to
 * their defaults.
 */
@Serializable
data class EncryptedScanAssetEnvelopePayload(
    val version: Int = 1,
    val algorithm: String = "AES-256-GCM",
    val keyId: String,
    val nonce: String,
    val ciphertextSha256: String,
    val sizeBytes: Long,
    val authenticatedMetadata: ScanAssetAuthenticatedMetadata
)
