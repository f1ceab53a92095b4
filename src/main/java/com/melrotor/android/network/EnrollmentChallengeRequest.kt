/*
 * Serializable pair of a device id and that device's public key, both strings.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
internal data class EnrollmentChallengeRequest(val deviceId: String, val devicePublicKey: String)
