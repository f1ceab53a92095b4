/*
 * Serializable wrapper nesting one encrypted profile record payload under a record field.
 */
package com.melrotor.android.network

import com.melrotor.android.security.EncryptedProfileRecordPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class EncryptedSyncRequest(val record: EncryptedProfileRecordPayload)
