/*
 * Rectangle with inclusive right and bottom edges, so width and height add one.
 */
package com.melrotor.android.scan

internal data class MaskBounds(
    val left: Int,
    val top: Int,
    val rightInclusive: Int,
    val bottomInclusive: Int,
) {
    val width: Int get() = rightInclusive - left + 1
    val height: Int get() = bottomInclusive - top + 1
}
