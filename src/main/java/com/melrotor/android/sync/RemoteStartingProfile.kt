/*
 * Serializable record of a starting profile's weight, height and BMI, with every timestamp kept as
 * a string.
 */
package com.melrotor.android.sync

import kotlinx.serialization.Serializable

/**
 * Only startingScanId and deletedAt may be null.
 */
@Serializable
data class RemoteStartingProfile(
    val id: String,
    val profileId: String,
    val weight: Double,
    val height: Double,
    val bmi: Double,
    val startingScanId: String?,
    val capturedAt: String,
    val immutableVersion: Int,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String?
)
