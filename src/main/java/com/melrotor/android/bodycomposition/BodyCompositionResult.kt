/*
 * Holds one engine run's output for a given measurement date. BMI, waist-to-height ratio, age and
 * the body-fat range may each be null.
 */
package com.melrotor.android.bodycomposition

import java.time.Instant
import java.time.LocalDate

data class BodyCompositionResult(
    val engineVersion: String,
    val calculatedAt: Instant,
    val sourceMeasurementDate: LocalDate,
    val bmi: Double?,
    val waistToHeightRatio: Double?,
    val ageYears: Int?,
    val modelResults: List<BodyFatModelResult>,
    val estimatedBodyFat: BodyFatRange?,
    val provenance: BodyCompositionInputProvenance,
    val warnings: List<String>,
)
