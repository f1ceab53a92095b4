/*
 * Serializable recipient pairing an id with a Base64 public key, typed owner-recovery by default.
 */
package com.melrotor.android.security

import kotlinx.serialization.Serializable

@Serializable
data class OwnerRecoveryRecipient(
    val recipientType: String = "owner-recovery",
    val recipientId: String,
    val publicKeyBase64: String,
)
