/*
 * Holds scale, translation, rotation in degrees, confidence and warning messages.
 */
package com.melrotor.vision.core.algorithm

data class AlignmentTransform(
    val scale: Double,
    val translateX: Double,
    val translateY: Double,
    val rotationDegrees: Double,
    val confidence: Double,
    val warnings: List<String>,
)
