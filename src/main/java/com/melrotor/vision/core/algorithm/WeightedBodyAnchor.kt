/*
 * Groups a named point with its confidence, weight and BodyAnchorRegion.
 */
package com.melrotor.vision.core.algorithm

data class WeightedBodyAnchor(
    val name: String,
    val point: FloatPoint,
    val confidence: Double,
    val weight: Double,
    val region: BodyAnchorRegion
)
