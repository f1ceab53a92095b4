/*
 * Holds one encrypted profile record: its revision, encrypted envelope, wrapped keys and update
 * time.
 */
package com.melrotor.android.security

import kotlinx.serialization.Serializable

/**
 * Has kotlinx.serialization generate this class's serializer, so the nested payload types must be
 * serializable too.
 */
@Serializable
internal data class EncryptedProfileRecordPayload(
    val id: String,
    val accountId: String,
    val revision: Long,
    val envelope: EncryptedEnvelopePayload,
    val wrappedKeys: List<WrappedProfileKeyPayload>,
    val updatedAt: String
)
