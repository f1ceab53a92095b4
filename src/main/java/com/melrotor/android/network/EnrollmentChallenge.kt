/*
 * Holds a challenge, its id and expiry as plain strings for serialization.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
internal data class EnrollmentChallenge(
    val challengeId: String,
    val challenge: String,
    val expiresAt: String
)
