/*
 * Inclusive column span in one mask row, with derived width and midpoint.
 */
package com.melrotor.android.scan

internal data class PixelRun(val start: Int, val endInclusive: Int) {
    val width: Int get() = endInclusive - start + 1
    val center: Double get() = (start + endInclusive) / 2.0
    fun contains(x: Double): Boolean = x in start.toDouble()..endInclusive.toDouble()
}
