package com.melrotor.android.security

import kotlinx.serialization.Serializable

/**
 * Internal: created and stored only by ClientEncryption.
 */
@Serializable
internal data class ProfileKeyMaterial(
    val keyId: String,
    val keyBase64: String,
)
