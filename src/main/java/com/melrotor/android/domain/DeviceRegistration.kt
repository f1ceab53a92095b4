/*
 * Holds one device's platform, hardware, app and OS versions, sync and backup status, and
 * capability strings as a serializable record.
 */
package com.melrotor.android.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated on each construction, so an omitted id gets a new random UUID and an
 * omitted lastSeenAt gets the current instant in ISO-8601 form.
 */
@Serializable
data class DeviceRegistration(
    val id: String = UUID.randomUUID().toString(),
    val platform: MobilePlatform,
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val appVersion: String,
    val buildNumber: String,
    val syncStatus: String,
    val backupStatus: String,
    val lastSeenAt: String = Instant.now().toString(),
    val capabilities: Map<String, String> = emptyMap(),
)
