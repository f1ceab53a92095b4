/*
 * Serializable scan photo record with its ids, angle and creation time, all stored as strings.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
data class ScanPhotoPayload(
    val id: String,
    val profileId: String,
    val scanId: String,
    val angle: String,
    val createdAt: String
)
