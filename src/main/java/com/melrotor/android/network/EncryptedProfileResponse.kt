/*
 * Wraps one encrypted profile record as the serializable body of a response.
 */
package com.melrotor.android.network

import com.melrotor.android.security.EncryptedProfileRecordPayload
import kotlinx.serialization.Serializable

@Serializable
internal data class EncryptedProfileResponse(val record: EncryptedProfileRecordPayload)
