/*
 * Holds a serializable profile record with weight, height, BMI, an optional latest scan ID and
 * string timestamps.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding requires every key, though latestScanId and deletedAt may
 * be null.
 */
@Serializable
data class CurrentProfilePayload(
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
