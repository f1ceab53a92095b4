package com.melrotor.android.network

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys of the account enrollment body.
 */
@Serializable
internal data class AccountEnrollmentRequest(
    val deviceId: String,
    val platform: String,
    val appVersion: String,
    val buildNumber: String,
    val devicePublicKey: String,
    val identityToken: String,
)
