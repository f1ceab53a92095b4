/*
 * Holds one body-area measurement in centimetres for a profile, optionally tied to a scan, with
 * any pre-correction value and its reason kept alongside.
 */
package com.melrotor.android.data.local

data class MeasurementEntity(
    val id: String,
    val profileId: String,
    val scanId: String?,
    val bodyArea: String,
    val valueCm: Double,
    val capturedAt: String,
    val source: String,
    val confidence: Double?,
    val originalValueCm: Double?,
    val correctionReason: String?,
)
