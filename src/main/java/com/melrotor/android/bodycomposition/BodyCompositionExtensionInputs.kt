/*
 * Groups optional scan shape signals and a personal reference, both empty by default.
 */
package com.melrotor.android.bodycomposition

data class BodyCompositionExtensionInputs(
    val scanShapeSignals: List<FutureScanShapeSignal> = emptyList(),
    val personalReference: TrustedBodyCompositionReference? = null,
)
