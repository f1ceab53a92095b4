/*
 * Serializable record of a profile's weight, height and BMI, with an optional latest scan and
 * string timestamps.
 */
package com.melrotor.android.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteCurrentProfile(
    val id: String,
    val profileId: String,
    val weight: Double,
    val height: Double,
    val bmi: Double,
    val latestScanId: String?,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String?,
)
