/*
 * Holds a profile's height, starting and current weight, baseline details and onboarding state;
 * dateOfBirth and formulaSex default to null when a caller leaves them out.
 */
package com.melrotor.android.data.local

data class ProfileEntity(
    val id: String,
    val displayName: String,
    val heightCm: Double,
    val startingWeightKg: Double,
    val currentWeightKg: Double,
    val baselineCreatedAt: String,
    val onboardingComplete: Boolean,
    val accountId: String,
    val waistAtBaselineCm: Double?,
    val updatedAt: String,
    val dateOfBirth: String? = null,
    val formulaSex: String? = null,
)
