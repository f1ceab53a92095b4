/*
 * Holds encrypted scan asset entries from one serialized response, and the list may be empty.
 */
package com.melrotor.android.network

import com.melrotor.android.security.EncryptedScanAssetPayload
import kotlinx.serialization.Serializable

@Serializable
data class EncryptedScanAssetManifestListResponse(
    val assets: List<EncryptedScanAssetPayload>,
)
