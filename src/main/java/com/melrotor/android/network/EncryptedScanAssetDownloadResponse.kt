/*
 * Pairs an encrypted scan asset's metadata with its ciphertext, which the serialized form holds as
 * a string.
 */
package com.melrotor.android.network

import com.melrotor.android.security.EncryptedScanAssetPayload
import kotlinx.serialization.Serializable

@Serializable
data class EncryptedScanAssetDownloadResponse(
    val asset: EncryptedScanAssetPayload,
    val ciphertext: String,
)
