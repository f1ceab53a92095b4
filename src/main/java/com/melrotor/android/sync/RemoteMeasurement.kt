/*
 * Holds one measurement record as plain serializable values, keeping its timestamps as unparsed
 * strings and its optional fields nullable.
 */
package com.melrotor.android.sync

import kotlinx.serialization.Serializable

/**
 * With no SerialName annotations, each property is encoded under its Kotlin name, so renaming one
 * changes the expected key.
 */
@Serializable
internal data class RemoteMeasurement(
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
    val deletedAt: String?,
)
