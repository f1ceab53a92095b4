/*
 * Module-internal result holding a relative path, ciphertext hash and byte size.
 */
package com.melrotor.android.security

internal data class VaultWriteResult(
    val relativePath: String,
    val ciphertextSha256: String,
    val sizeBytes: Long,
)
