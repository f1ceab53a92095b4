package com.melrotor.android.security

import kotlinx.serialization.Serializable

/**
 * File-private, so only code in this file can create or decode it.
 */
@Serializable
private data class ProfileKeyMaterial(
    val keyId: String,
    val keyBase64: String,
)
