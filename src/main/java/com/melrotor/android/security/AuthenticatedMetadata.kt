package com.melrotor.android.security

import kotlinx.serialization.Serializable

/**
 * Authenticated data of an encrypted profile record; kotlinx.serialization skips recordType
 * "profile" and contentType on encode unless encodeDefaults is enabled.
 */
@Serializable
data class AuthenticatedMetadata(
    val recordType: String = "profile",
    val profileId: String,
    val accountId: String,
    val revision: Long,
    val ownerDeviceId: String,
    val updatedAt: String,
    val contentType: String = "application/json",
)
