/*
 * One named pose landmark with x, y, z coordinates and a confidence.
 */
package com.melrotor.vision.core.api

data class PosePoint(
    val type: String,
    val x: Float,
    val y: Float,
    val z: Float,
    val confidence: Float
)
