/*
 * Bundles app, build, device and subsystem status values and counts into one serializable record,
 * with lastErrorCode defaulting to null when none is given.
 */
package com.melrotor.android.domain

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticSnapshot(
    val environment: String,
    val appId: String,
    val appVersion: String,
    val buildNumber: Int,
    val device: DeviceRegistration,
    val databaseHealthy: Boolean,
    val vaultStatus: String,
    val workManagerStatus: String,
    val apiStatus: String,
    val profileCount: Int,
    val pendingUploads: Int,
    val lastErrorCode: String? = null,
)
