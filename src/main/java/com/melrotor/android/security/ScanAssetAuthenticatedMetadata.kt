/*
 * Serializable record of a scan asset's profile, scan, asset, angle, revision, creation time and
 * content type.
 */
package com.melrotor.android.security

import kotlinx.serialization.Serializable

@Serializable
data class ScanAssetAuthenticatedMetadata(
    val recordType: String = "photo",
    val profileId: String,
    val scanId: String,
    val assetId: String,
    val angle: String,
    val revision: Long,
    val createdAt: String,
    val contentType: String,
)
