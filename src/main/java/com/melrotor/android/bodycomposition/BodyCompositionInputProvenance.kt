package com.melrotor.android.bodycomposition

/** Records where the inputs of a body-composition estimate came from. */
data class BodyCompositionInputProvenance(
    val heightSource: String,
    val weightSource: String,
    val dateOfBirthUsed: Boolean,
    val formulaSexUsed: Boolean,
    val landmarksProvided: Set<CompositionLandmark>,
    val landmarksUsed: Set<CompositionLandmark>,
    val sourceMeasurementIds: Set<String>,
    val sourceScanIds: Set<String>,
    val sourceKinds: Set<String>,
    val futureSignalIds: Set<String> = emptySet(),
    val personalReferenceMethod: TrustedReferenceMethod? = null,
)
