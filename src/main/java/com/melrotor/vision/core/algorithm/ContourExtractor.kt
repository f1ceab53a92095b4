/*
 * Finds a mask's outline by keeping foreground pixels that sit on the image border or next to
 * background in any of the four axis directions, and thickens a mask by stamping a disc of set
 * pixels around each set pixel, clipped to the image.
 */
package com.melrotor.vision.core.algorithm

object ContourExtractor {
    fun boundary(mask: BinaryMask): BinaryMask {
        val result = BinaryMask(mask.width, mask.height)
        for (y in 0 until mask.height) {
            for (x in 0 until mask.width) {
                if (!mask[x, y]) continue
                // Border tests come first, so short-circuiting stops before any neighbour index
                // leaves the grid.
                val edge =
                    x == 0 ||
                        y == 0 ||
                        x == mask.width - 1 ||
                        y == mask.height - 1 ||
                        !mask[x - 1, y] ||
                        !mask[x + 1, y] ||
                        !mask[x, y - 1] ||
                        !mask[x, y + 1]
                result[x, y] = edge
            }
        }
        return result
    }

    fun thicken(
        boundary: BinaryMask,
        radius: Int,
    ): BinaryMask {
        // A non-positive radius returns a fresh copy, never the input itself.
        if (radius <= 0) return BinaryMask(boundary.width, boundary.height, boundary.copyValues())
        val result = BinaryMask(boundary.width, boundary.height)
        // Offsets covering a disc of the given radius
        val offsets = mutableListOf<IntPoint>()
        for (dy in -radius..radius) {
            for (dx in -radius..radius) {
                // Radius 1 keeps five offsets, the centre plus four neighbours, since corners give
                // 2 > 1.
                if (dx * dx + dy * dy <= radius * radius) offsets.add(IntPoint(dx, dy))
            }
        }
        for (y in 0 until boundary.height) {
            for (x in 0 until boundary.width) {
                if (!boundary[x, y]) continue
                for (offset in offsets) {
                    val tx = x + offset.x
                    val ty = y + offset.y
                    if (tx in 0 until boundary.width && ty in 0 until boundary.height) result[tx, ty] = true
                }
            }
        }
        return result
    }
}
