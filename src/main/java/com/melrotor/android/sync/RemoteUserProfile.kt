/*
 * Serializable profile record for sync, with dates and timestamps as strings; dateOfBirth,
 * formulaSex and deletedAt may be null.
 */
package com.melrotor.android.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteUserProfile(
    val id: String,
    val accountId: String,
    val displayName: String,
    val units: String,
    val weightLightMode: Boolean,
    val dateOfBirth: String?,
    val formulaSex: String?,
    val profileCreatedAt: String,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String?,
)
