/*
 * Holds what one body-composition calculation reads: nullable height, weight, birth date and sex,
 * plus the measurement date and calculation time. Optional waist measurements are kept separate by
 * landmark.
 */
package com.melrotor.android.bodycomposition

import com.melrotor.android.domain.FormulaSex

import java.time.Instant
import java.time.LocalDate

/**
 * The height and weight source strings default to profile field names, and extensions defaults to
 * a no-argument instance.
 */
data class BodyCompositionInput(
    val heightCm: Double?,
    val weightKg: Double?,
    val dateOfBirth: LocalDate?,
    val formulaSex: FormulaSex?,
    val measurementDate: LocalDate,
    val calculatedAt: Instant,
    val clinicalWaist: ClinicalWaistMeasurement? = null,
    val rfmWaist: RfmWaistMeasurement? = null,
    val abdomenAtNavel: AbdomenAtNavelMeasurement? = null,
    val scanRepeatability: Double? = null,
    val heightSource: String = "profile.heightCm",
    val weightSource: String = "profile.currentWeightKg",
    val extensions: BodyCompositionExtensionInputs = BodyCompositionExtensionInputs()
)
