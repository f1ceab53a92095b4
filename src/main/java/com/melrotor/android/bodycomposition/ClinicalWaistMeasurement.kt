/*
 * Wraps a single CompositionMeasurement in its own distinct type.
 */
package com.melrotor.android.bodycomposition

data class ClinicalWaistMeasurement(
    val measurement: CompositionMeasurement,
)
