package com.melrotor.android.security

import kotlinx.serialization.Serializable

/**
 * Issued by the backend at enrollment or refresh. profileId and accountId are server-assigned;
 * expiresAt (ISO-8601) is when accessToken stops being accepted, null when the server gives none.
 */
@Serializable
data class EnrollmentCredentials(
    val deviceId: String,
    val accountId: String,
    val profileId: String,
    val accessToken: String,
    val ownerRecoveryRecipient: OwnerRecoveryRecipient,
    val expiresAt: String? = null,
)
