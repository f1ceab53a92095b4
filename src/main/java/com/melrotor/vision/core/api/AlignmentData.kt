/*
 * Holds an alignment's scale, translation, rotation in degrees, confidence and warnings.
 */
package com.melrotor.vision.core.api

data class AlignmentData(
    val scale: Double,
    val translateX: Double,
    val translateY: Double,
    val rotationDegrees: Double,
    val confidence: Double,
    val warnings: List<String>
)
