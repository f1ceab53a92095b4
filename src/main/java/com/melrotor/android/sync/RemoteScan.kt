package com.melrotor.android.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Serialized shape of a scan record.
 *
 * `kotlinx.serialization` will reject missing required fields on decode.
 * [weight] and [diagnostic] are optional and default to null when absent.
 */
@Serializable
internal data class RemoteScan(
    val id: String,
    val profileId: String,
    val createdAt: String,
    val status: String,
    val capturedAngles: List<String>,
    val confidenceScore: Double?,
    val limitations: List<String>,
    val acknowledgedLimitations: Boolean,
    val errorCode: String?,
    val weight: Double? = null,
    val diagnostic: JsonObject? = null,
)
