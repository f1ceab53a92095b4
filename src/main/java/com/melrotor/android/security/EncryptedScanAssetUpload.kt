/*
 * Serializable pairing of one encrypted asset's metadata record with its ciphertext, which is
 * carried as a string.
 */
package com.melrotor.android.security

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedScanAssetUpload(
    val asset: EncryptedScanAssetPayload,
    val ciphertext: String,
)
