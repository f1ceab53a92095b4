/*
 * Holds a photo's id, optional angle, path, ciphertext hash and timestamps.
 */
package com.melrotor.android.security

data class VaultRecoveryCandidate(
    val photoId: String,
    val angleName: String?,
    val relativePath: String,
    val ciphertextSha256: String,
    val createdAt: String,
    val modifiedAtMillis: Long,
)
