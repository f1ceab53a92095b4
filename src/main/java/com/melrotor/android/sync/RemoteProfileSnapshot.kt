/*
 * Internal serializable snapshot that bundles a user profile, starting and current profile
 * objects, and lists of measurements, scans, photos and timeline entries.
 */
package com.melrotor.android.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteProfileSnapshot(
    val profile: RemoteUserProfile,
    val starting: RemoteStartingProfile,
    val current: RemoteCurrentProfile,
    val measurements: List<RemoteMeasurement>,
    val scans: List<RemoteScan>,
    val photos: List<RemotePhoto>,
    val timeline: List<RemoteTimeline>,
)
