/*
 * Wraps one composition measurement as the reading taken at the navel.
 */
package com.melrotor.android.bodycomposition

data class AbdomenAtNavelMeasurement(
    val measurement: CompositionMeasurement,
)
