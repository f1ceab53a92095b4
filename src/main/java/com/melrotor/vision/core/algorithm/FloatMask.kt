/*
 * Holds a grid of values clamped to 0..1 on construction and on every set, and thresholds them
 * into a BinaryMask or a foreground fraction.
 */
package com.melrotor.vision.core.algorithm

class FloatMask(
    val width: Int,
    val height: Int,
    values: FloatArray = FloatArray(width * height),
) {
    init {
        require(width > 0 && height > 0) { "Mask dimensions must be positive" }
        require(values.size == width * height) { "Mask data size mismatch" }
    }

    private val data = FloatArray(values.size) { values[it].coerceIn(0f, 1f) }

    operator fun get(
        x: Int,
        y: Int,
    ): Float = data[y * width + x]

    fun set(
        x: Int,
        y: Int,
        value: Float,
    ) {
        data[y * width + x] = value.coerceIn(0f, 1f)
    }

    fun copyValues(): FloatArray = data.copyOf()

    fun binary(threshold: Float): BinaryMask {
        require(threshold in 0f..1f)
        // Values equal to the threshold count as set, so threshold 0 sets every pixel.
        return BinaryMask(width, height, BooleanArray(data.size) { data[it] >= threshold })
    }

    fun foregroundFraction(threshold: Float): Double {
        val count = data.count { it >= threshold }
        // Fraction of all pixels at or above the threshold, e.g. 3 of 12 gives 0.25.
        return count.toDouble() / data.size.toDouble()
    }
}
