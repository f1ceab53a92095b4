/*
 * Bundles a profile with its scans, measurements, timeline, unit system and remote and restored
 * photo data into one immutable value.
 */
package com.melrotor.android.sync

import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.domain.VaultPhoto

/**
 * Callers that omit restoredPhotos, which defaults to empty, must pass units by name, because
 * units comes after the defaulted parameter.
 */
data class RecoveredProfileState(
  val profile: Profile,
  val scans: List<ScanRecord>,
  val measurements: List<Measurement>,
  val timeline: List<TimelineEvent>,
  val remotePhotoCount: Int,
  val remotePhotos: List<RecoveredRemotePhoto>,
  val restoredPhotos: List<VaultPhoto> = emptyList(),
  val units: UnitSystem,
)
