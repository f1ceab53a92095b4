package com.melrotor.android.network

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the payload format; visible
 * within the module.
 */
@Serializable
internal data class MeasurementPayload(
    val id: String,
    val profileId: String,
    val scanId: String?,
    val name: String,
    val value: Double,
    val unit: String,
    val source: String,
    val confidenceScore: Double?,
    val confidenceLabel: String?,
    val algorithmVersionId: String?,
    val capturedAt: String,
    val notes: String?,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String?
)
