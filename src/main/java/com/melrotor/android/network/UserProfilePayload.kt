/*
 * Carries one user profile record through kotlinx.serialization, keeping dates and timestamps as
 * unparsed strings.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding requires every key, even the nullable ones, unless the
 * format is configured otherwise.
 */
@Serializable
internal data class UserProfilePayload(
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
