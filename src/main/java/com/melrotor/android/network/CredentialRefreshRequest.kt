package com.melrotor.android.network

import kotlinx.serialization.Serializable

/**
 * The refresh names only the device; the old token travels as the bearer credential.
 */
@Serializable
internal data class CredentialRefreshRequest(val deviceId: String)
