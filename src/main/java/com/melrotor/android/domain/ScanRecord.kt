/*
 * Holds one scan's state as an immutable, serializable value; unless given, each new record gets a
 * random UUID id, the current instant as an ISO-8601 string, and DRAFT status.
 */
package com.melrotor.android.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated on each constructor call, so copy() keeps the existing id and createdAt,
 * while building a new record generates fresh ones.
 */
@Serializable
data class ScanRecord(
    val id: String = UUID.randomUUID().toString(),
    val profileId: String,
    val createdAt: String = Instant.now().toString(),
    val status: ScanStatus = ScanStatus.DRAFT,
    val capturedAngles: Set<ScanAngle> = emptySet(),
    val confidence: ScanConfidence? = null,
    val acknowledgedLimitations: Boolean = false,
    val errorCode: String? = null,
    val weightKg: Double? = null,
    val weightPromptPending: Boolean = false,
    val diagnosticJson: String? = null
)
