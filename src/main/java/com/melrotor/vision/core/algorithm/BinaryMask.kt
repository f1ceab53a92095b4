/*
 * Stores a boolean grid row by row in a private copy of the given array, with pixel access,
 * set-pixel counts and the tight bounding box.
 */
package com.melrotor.vision.core.algorithm

class BinaryMask(
    val width: Int,
    val height: Int,
    values: BooleanArray = BooleanArray(width * height),
) {
    init {
        require(width > 0 && height > 0)
        require(values.size == width * height)
    }

    private val data = values.copyOf()

    operator fun get(
        x: Int,
        y: Int,
    ): Boolean = data[y * width + x]

    operator fun set(
        x: Int,
        y: Int,
        value: Boolean,
    ) {
        data[y * width + x] = value
    }

    fun copyValues(): BooleanArray = data.copyOf()

    fun countForeground(): Int = data.count { it }

    fun isEmpty(): Boolean = data.none { it }

    fun bounds(): IntRect? {
        // Inverted start values let the first set pixel replace all four; right < 0 then means
        // none.
        var left = width
        var top = height
        var right = -1
        var bottom = -1
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (!this[x, y]) continue
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
        if (right < 0) return null
        // Maxima become exclusive edges: pixel (3,4) alone gives IntRect(3, 4, 4, 5).
        return IntRect(left, top, right + 1, bottom + 1)
    }
}
