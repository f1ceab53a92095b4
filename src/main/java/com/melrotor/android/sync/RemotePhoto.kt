/*
 * Serializable photo record linking a profile and a scan; every field is a string.
 */
package com.melrotor.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class RemotePhoto(
    val id: String,
    val profileId: String,
    val scanId: String,
    val angle: String,
    val createdAt: String,
)
