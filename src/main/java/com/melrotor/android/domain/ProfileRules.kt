package com.melrotor.android.domain

/** Checks baseline input and returns human-readable reasons; an empty list means the input is valid. */
object ProfileRules {
    fun validateBaseline(displayName: String, heightCm: Double, startingWeightKg: Double): List<String> = buildList {
        // Length is counted after trimming, so padding spaces never count toward 2–80.
        val nameLen = displayName.trim().length
        if (nameLen !in 2..80) add("Display name must be 2–80 characters.")
        // Bounds are inclusive; NaN is never in range, so it is reported.
        if (heightCm !in 100.0..250.0) add("Height is outside the supported range.")
        if (startingWeightKg !in 30.0..350.0) add("Starting weight is outside the supported range.")
    }
}
