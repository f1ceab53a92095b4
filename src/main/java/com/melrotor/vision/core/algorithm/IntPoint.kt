/*
 * Pairs two Int coordinates; ContourExtractor also uses it for offsets.
 */
package com.melrotor.vision.core.algorithm

data class IntPoint(
    val x: Int,
    val y: Int,
)
