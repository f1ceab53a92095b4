/*
 * Groups one user's profile, starting and current states, and measurement, scan, photo and
 * timeline lists into one serializable snapshot.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

/**
 * Each nested payload type needs its own serializer for this to compile.
 */
@Serializable
internal data class ProfileSnapshotPayload(
    val profile: UserProfilePayload,
    val starting: StartingProfilePayload,
    val current: CurrentProfilePayload,
    val measurements: List<MeasurementPayload>,
    val scans: List<ScanPayload>,
    val photos: List<ScanPhotoPayload>,
    val timeline: List<TimelinePayload>,
)
