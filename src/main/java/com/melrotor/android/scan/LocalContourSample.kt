/*
 * Holds one mask row's chosen foreground run, scaled to image pixels.
 */
package com.melrotor.android.scan

data class LocalContourSample(
    val imageY: Double,
    val leftEdgePx: Double,
    val rightEdgePx: Double,
    val widthPx: Double,
    val centerPx: Double,
)
