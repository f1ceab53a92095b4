/*
 * Describes one remote maintenance command as a serializable data class with identifiers, state,
 * timestamps held as strings, an optional result map and failure details.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless every field without a default is present; the nullable fields may be left
 * out.
 */
@Serializable
data class RemoteMaintenanceCommand(
    val id: String,
    val deviceId: String,
    val profileId: String,
    val command: String,
    val state: String,
    val requestedAt: String,
    val sentAt: String? = null,
    val receivedAt: String? = null,
    val startedAt: String? = null,
    val completedAt: String? = null,
    val expiresAt: String,
    val result: Map<String, String>? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null,
)
