/*
 * Describes one device record for kotlinx.serialization, which converts each property under its
 * own name; only revokedAt and deletedAt may be null.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

/**
 * Timestamps and statuses stay plain strings, so serialization neither parses nor checks them.
 */
@Serializable
internal data class DevicePayload(
    val id: String,
    val profileId: String,
    val displayName: String,
    val platform: String,
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val appVersion: String,
    val buildNumber: String,
    val syncStatus: String,
    val backupStatus: String,
    val capabilities: Map<String, String>,
    val publicKey: String,
    val lastSeenAt: String,
    val revokedAt: String?,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String?
)
