/*
 * Holds one model's outcome: status, an optional estimate with error and sensitivity, confidence
 * defaulting to LOW, inputs used, and modelVersion defaulting to the model's own version.
 */
package com.melrotor.android.bodycomposition

data class BodyFatModelResult(
    val model: BodyFatModel,
    val modelVersion: String = model.modelVersion,
    val status: BodyFatModelStatus,
    val estimatePercent: Double? = null,
    val estimatedErrorPercentPoints: Double? = null,
    val inputSensitivityPercentPoints: Double? = null,
    val confidence: CompositionConfidence = CompositionConfidence.LOW,
    val inputsUsed: List<String> = emptyList(),
    val skippedReason: String? = null,
)
