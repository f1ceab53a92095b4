/*
 * Pairs one scan measurement with a tape-measured value, both in centimetres, plus engine
 * authority, verification state, confidence band and optional reading metadata. The id and
 * recordedAt default to a random UUID and the current instant as ISO-8601 text.
 */
package com.melrotor.android.scan.verification

import java.time.Instant
import java.util.UUID

data class TapeComparison(
    val id: String = UUID.randomUUID().toString(),
    val measurementName: String,
    val scanValueCm: Double,
    val tapeValueCm: Double,
    val displayUnit: String,
    val engineAuthority: MeasurementAuthority,
    val verificationState: VerificationState,
    val confidenceBand: ConfidenceBand,
    val appVersion: String?,
    val versionCode: Int?,
    val groundTruthProtocolVersion: Int? = null,
    val landmarkDefinition: String? = null,
    val readingNumber: Int? = null,
    val readingCount: Int? = null,
    val readingAgreementCm: Double? = null,
    val operatorType: TapeOperatorType? = null,
    val recordedAt: String = Instant.now().toString(),
) {
    /**
     * Positive when the tape reads higher: tape 82.0 and scan 80.5 give 1.5.
     */
    val tapeMinusEngineCm: Double get() = tapeValueCm - scanValueCm
    /**
     * MATCH needs exactly zero, so a 0.01 difference reads TAPE_ABOVE_ENGINE.
     */
    val deltaDirection: String
        get() = when {
            tapeMinusEngineCm > 0.0 -> "TAPE_ABOVE_ENGINE"
            tapeMinusEngineCm < 0.0 -> "TAPE_BELOW_ENGINE"
            else -> "MATCH"
        }
}
