/*
 * Describes one remote photo by its id, owning profile and scan, angle and creation-time string.
 */
package com.melrotor.android.sync

import com.melrotor.android.domain.ScanAngle

data class RecoveredRemotePhoto(
  val id: String,
  val profileId: String,
  val scanId: String,
  val angle: ScanAngle,
  val createdAt: String,
)
