/*
 * Deserializable health reply where only status is required; service and version default to null.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String,
    val service: String? = null,
    val version: String? = null,
)
