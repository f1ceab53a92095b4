/*
 * Immutable snapshot of one device: its hardware, OS and app build, sync and backup states, and
 * last-seen time, with its capabilities kept as a JSON string.
 */
package com.melrotor.android.data.local

data class DeviceEntity(
    val id: String,
    val platform: String,
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val appVersion: String,
    val buildNumber: String,
    val syncStatus: String,
    val backupStatus: String,
    val lastSeenAt: String,
    val capabilitiesJson: String
)
