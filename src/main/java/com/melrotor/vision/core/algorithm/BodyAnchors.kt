/*
 * Wraps a list of WeightedBodyAnchor entries as one value.
 */
package com.melrotor.vision.core.algorithm

data class BodyAnchors(
    val points: List<WeightedBodyAnchor>,
)
