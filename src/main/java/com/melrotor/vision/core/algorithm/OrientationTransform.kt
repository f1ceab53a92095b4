/*
 * Holds a clockwise rotation in degrees and a horizontal-mirror flag.
 */
package com.melrotor.vision.core.algorithm

data class OrientationTransform(
    val rotationDegreesClockwise: Int,
    val mirrorHorizontal: Boolean
)
