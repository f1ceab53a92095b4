/*
 * Pairs two Double coordinates with value-based equality and copy.
 */
package com.melrotor.vision.core.algorithm

data class FloatPoint(
    val x: Double,
    val y: Double,
)
