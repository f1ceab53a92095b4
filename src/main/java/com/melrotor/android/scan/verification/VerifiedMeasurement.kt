package com.melrotor.android.scan.verification

import kotlin.ranges.ClosedFloatingPointRange
import java.time.Instant

/**
 * Verification wrapper around a single measurement.
 *
 * Carries:
 *
 * - The numeric value (cm), which may be null.
 * - The [VerificationState] of that value.
 * - The [MeasurementAuthority] of the underlying number.
 * - The [ConfidenceBand].
 * - Evidence, warnings, withhold reasons and recommended retake views.
 */
data class VerifiedMeasurement(
    val measurementName: String,
    val measurementValueCm: Double?,
    val measurementUnit: String = "cm",
    val engineAuthority: MeasurementAuthority,
    val verificationState: VerificationState,
    val confidenceBand: ConfidenceBand,
    val evidence: List<String>,
    val warnings: List<String>,
    val withholdReasons: List<String>,
    val recommendedRetakeViews: List<String>,
    /** Expected range (cm) for the measurement, if any. */
    val expectedRangeCm: ClosedFloatingPointRange<Double>? = null,
    /** Schema version of the verification metadata for this row. */
    val verificationSchemaVersion: Int = SCHEMA_VERSION,
    val createdAt: String = Instant.now().toString(),
) {
    companion object {
        /**
         * This is the default for verificationSchemaVersion, so rows built without an explicit
         * version are stamped 2. Changing this value changes what new rows record, while rows
         * given a version explicitly keep theirs.
         */
        const val SCHEMA_VERSION: Int = 2
    }
}
