/*
 * Serializable record pairing a key id with Base64-encoded private and public key text.
 */
package com.melrotor.android.security

import kotlinx.serialization.Serializable

@Serializable
data class DeviceKeyMaterial(
    val keyId: String,
    val privateKeyBase64: String,
    val publicKeyBase64: String,
)
