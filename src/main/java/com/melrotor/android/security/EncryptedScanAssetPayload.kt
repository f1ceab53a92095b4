/*
 * Serializable record for one encrypted scan asset: its profile, account and scan identifiers,
 * angle, revision number, encryption envelope, a list of wrapped profile keys and an update
 * timestamp string.
 */
package com.melrotor.android.security

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedScanAssetPayload(
    val id: String,
    val profileId: String,
    val accountId: String,
    val scanId: String,
    val angle: String,
    val revision: Long,
    val envelope: EncryptedScanAssetEnvelopePayload,
    val wrappedKeys: List<WrappedProfileKeyPayload>,
    val updatedAt: String,
)
