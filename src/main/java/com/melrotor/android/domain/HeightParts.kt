package com.melrotor.android.domain

/**
 * Feet/inch pair: whole feet plus the remaining inches.
 */
data class HeightParts(
    val feet: Int,
    val inches: Double,
)
