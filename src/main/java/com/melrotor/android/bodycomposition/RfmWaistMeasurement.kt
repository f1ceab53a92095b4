/*
 * Wraps one CompositionMeasurement as its only field, giving it a distinct type.
 */
package com.melrotor.android.bodycomposition

data class RfmWaistMeasurement(
    val measurement: CompositionMeasurement,
)
