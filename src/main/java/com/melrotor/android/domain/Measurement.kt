/*
 * Serializable centimetre value for one body area, with its source and optional scan, confidence
 * and correction details.
 */
package com.melrotor.android.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * An omitted id or capturedAt gets a fresh random UUID or the current instant as ISO-8601 text.
 */
@Serializable
data class Measurement(
    val id: String = UUID.randomUUID().toString(),
    val profileId: String,
    val scanId: String? = null,
    val bodyArea: BodyArea,
    val valueCm: Double,
    val capturedAt: String = Instant.now().toString(),
    val source: MeasurementSource,
    val confidence: Double? = null,
    val originalValueCm: Double? = null,
    val correctionReason: String? = null,
)
