/*
 * Groups device identity, app version, public key and a challenge signature into one serializable
 * enrollment payload.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentRequest(
    val deviceId: String,
    val platform: String,
    val appVersion: String,
    val buildNumber: String,
    val devicePublicKey: String,
    val challengeId: String,
    val signature: String,
)
