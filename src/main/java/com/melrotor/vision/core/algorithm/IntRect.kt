/*
 * Rectangle with exclusive right and bottom edges, so sizes are differences.
 */
package com.melrotor.vision.core.algorithm

data class IntRect(
    val left: Int,
    val top: Int,
    val rightExclusive: Int,
    val bottomExclusive: Int,
) {
    val width: Int get() = rightExclusive - left
    val height: Int get() = bottomExclusive - top
    /**
     * Centre of the covered pixels: left 2 with rightExclusive 6 gives 3.5.
     */
    val centerX: Double get() = (left + rightExclusive - 1) / 2.0
    val centerY: Double get() = (top + bottomExclusive - 1) / 2.0
}
