/*
 * Serializable record of one encrypted backup: its path, size, ciphertext hash, verification flag
 * and contents.
 */
package com.melrotor.android.domain

import kotlinx.serialization.Serializable

@Serializable
data class BackupReceipt(
    val id: String,
    val createdAt: String,
    val encryptedPath: String,
    val encryptedSizeBytes: Long,
    val ciphertextSha256: String,
    val verified: Boolean,
    val includes: List<String>,
)
