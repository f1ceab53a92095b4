/*
 * Carries a starting profile record with weight, height, BMI, an optional starting scan ID and
 * string timestamps.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization compiler plugin generates this class's serializer.
 */
@Serializable
internal data class StartingProfilePayload(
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
    val deletedAt: String?,
)
