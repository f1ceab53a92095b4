/*
 * Serializable payload pairing a required state string with an optional result map or failure code
 * and message.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoteMaintenanceAckRequest(
    val state: String,
    val result: Map<String, String>? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null,
)
