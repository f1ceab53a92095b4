/*
 * Serializable record of a contour at one image row, holding left and right edge positions, width
 * and center, all in pixels.
 */
package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

@Serializable
data class Engine9ContourSample(
    val imageY: Double,
    val leftEdgePx: Double,
    val rightEdgePx: Double,
    val widthPx: Double,
    val centerPx: Double,
)
