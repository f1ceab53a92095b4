package com.melrotor.android.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Numeric fields here are metric: centimeters and kilograms.
 */
@Serializable
data class Profile(
    val id: String = UUID.randomUUID().toString(),
    val displayName: String,
    val heightCm: Double,
    val startingWeightKg: Double,
    val currentWeightKg: Double = startingWeightKg,
    val baselineCreatedAt: String = Instant.now().toString(),
    val onboardingComplete: Boolean = false,
    val accountId: String = UUID.randomUUID().toString(),
    val waistAtBaselineCm: Double? = null,
    val updatedAt: String = baselineCreatedAt,
    /** Optional date of birth. */
    val dateOfBirth: String? = null,
    val formulaSex: FormulaSex? = null,
)
