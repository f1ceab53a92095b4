/*
 * Holds one scan record as a kotlinx.serialization data class for converting to and from JSON.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only diagnostic has a default, so it alone may be missing from decoded input; the other nullable
 * fields still need their keys.
 */
@Serializable data class ScanPayload(
    val id: String, val profileId: String, val createdAt: String, val status: String,
    val capturedAngles: List<String>, val confidenceScore: Double?, val limitations: List<String>,
    val acknowledgedLimitations: Boolean, val errorCode: String?,
    val weight: Double?,
    val diagnostic: JsonObject? = null,
)
