/*
 * Cleans up binary masks with morphological closing, hole filling, largest-component selection,
 * component counting and majority smoothing. Each operation reads the input only through get and
 * writes its result into a newly built BinaryMask or list. The flood fills address pixels by the
 * flat index y * width + x, recover x and y with % and /, and reuse one IntArray queue sized to
 * the whole mask. Each pixel enters that queue at most once per region, so tail never passes width
 * * height. Closing runs the private dilate and then erode, both driven by morph over a square
 * window of side 2 * radius + 1.
 */
package com.melrotor.vision.core.algorithm

object MaskCleanup {
    /**
     * Dilating and then eroding with the same window sets background pixels that lie between
     * nearby foreground. For example, with radius 1, a single unset pixel inside a horizontal line
     * of set pixels becomes set after dilation and stays set after erosion.
     */
    fun closeSmallGaps(mask: BinaryMask, radius: Int): BinaryMask {
        // With a negative radius the window loops in morph would be empty, so dilation would clear
        // every pixel; radius 0 would only reproduce the input.
        if (radius <= 0) return BinaryMask(mask.width, mask.height, mask.copyValues())
        return erode(dilate(mask, radius), radius)
    }

    /**
     * Sets every 4-connected background region that touches no edge pixel and has at most
     * maxHolePixels pixels. tail ends as the region size because each region pixel is enqueued
     * exactly once.
     */
    fun fillInternalHoles(mask: BinaryMask, maxHolePixels: Int): BinaryMask {
        if (maxHolePixels <= 0) return BinaryMask(mask.width, mask.height, mask.copyValues())
        val out = BinaryMask(mask.width, mask.height, mask.copyValues())
        val seen = BooleanArray(mask.width * mask.height)
        val queue = IntArray(mask.width * mask.height)
        for (index in 0 until mask.width * mask.height) {
            val startX = index % mask.width
            val startY = index / mask.width
            // Foreground pixels and background already flooded from an earlier start are skipped,
            // so each background region is flooded only once.
            if (mask.get(startX, startY) || seen[index]) continue
            var head = 0
            var tail = 0
            var touchesBorder = false
            queue[tail++] = index
            seen[index] = true
            // 4-connected flood fill of the background region; regions reaching the border are not holes
            while (head < tail) {
                val current = queue[head++]
                val x = current % mask.width
                val y = current / mask.width
                // The flood keeps running after an edge pixel is found so that the whole region is
                // marked seen and is not flooded again from another start.
                if (x == 0 || y == 0 || x == mask.width - 1 || y == mask.height - 1) touchesBorder = true
                for (dy in -1..1) for (dx in -1..1) {
                    // Only the four orthogonal neighbours pass this test; diagonal gaps do not
                    // join background regions.
                    if (kotlin.math.abs(dx) + kotlin.math.abs(dy) != 1) continue
                    val nx = x + dx
                    val ny = y + dy
                    if (nx !in 0 until mask.width || ny !in 0 until mask.height) continue
                    val n = mask.width * ny + nx
                    if (!seen[n] && !mask.get(nx, ny)) {
                        seen[n] = true
                        queue[tail++] = n
                    }
                }
            }
            // For example, an enclosed 3-pixel hole is filled when maxHolePixels is 4 and left
            // unset when it is 2.
            if (!touchesBorder && tail <= maxHolePixels) {
                for (i in 0 until tail) {
                    val p = queue[i]
                    out.set(p % mask.width, p / mask.width, true)
                }
            }
        }
        return out
    }

    /**
     * Keeps only the biggest 8-connected foreground component. Because the comparison is strict, a
     * tie keeps the component found first in row-major order. An empty input, or a winner smaller
     * than minimumPixels, gives an all-unset mask.
     */
    fun keepLargestConnectedComponent(mask: BinaryMask, minimumPixels: Int = 1): BinaryMask {
        require(minimumPixels >= 1)
        val seen = BooleanArray(mask.width * mask.height)
        var best = IntArray(0)
        val queue = IntArray(mask.width * mask.height)
        for (index in 0 until mask.width * mask.height) {
            val startX = index % mask.width
            val startY = index / mask.width
            if (!mask.get(startX, startY) || seen[index]) continue
            var head = 0
            var tail = 0
            queue[tail++] = index
            seen[index] = true
            // 8-connected flood fill of the foreground component
            while (head < tail) {
                val current = queue[head++]
                val x = current % mask.width
                val y = current / mask.width
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = x + dx
                    val ny = y + dy
                    if (nx !in 0 until mask.width || ny !in 0 until mask.height) continue
                    val n = mask.width * ny + nx
                    if (!seen[n] && mask.get(nx, ny)) {
                        seen[n] = true
                        queue[tail++] = n
                    }
                }
            }
            // The queue is overwritten by the next component, so the winning pixels are copied out
            // here.
            if (tail > best.size) best = queue.copyOf(tail)
        }
        val out = BinaryMask(mask.width, mask.height)
        if (best.size >= minimumPixels) for (p in best) out.set(p % mask.width, p / mask.width, true)
        return out
    }

    /**
     * Returns the 8-connected foreground component sizes in the row-major order of each
     * component's first pixel. The sizes sum to the number of set pixels, and an all-unset mask
     * gives an empty list.
     */
    fun componentSizes(mask: BinaryMask): List<Int> {
        val seen = BooleanArray(mask.width * mask.height)
        val queue = IntArray(mask.width * mask.height)
        val result = mutableListOf<Int>()
        for (index in 0 until mask.width * mask.height) {
            if (!mask.get(index % mask.width, index / mask.width) || seen[index]) continue
            var head = 0
            var tail = 0
            queue[tail++] = index
            seen[index] = true
            while (head < tail) {
                val current = queue[head++]
                val x = current % mask.width
                val y = current / mask.width
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = x + dx
                    val ny = y + dy
                    if (nx !in 0 until mask.width || ny !in 0 until mask.height) continue
                    val n = mask.width * ny + nx
                    if (!seen[n] && mask.get(nx, ny)) {
                        seen[n] = true
                        queue[tail++] = n
                    }
                }
            }
            result += tail
        }
        return result.toList()
    }

    /**
     * A negative passes count runs no pass and returns the copied input. Windows are clipped at
     * the edges, so a corner pixel with radius 1 counts only 4 neighbours.
     */
    fun smoothMajority(mask: BinaryMask, radius: Int = 1, passes: Int = 1): BinaryMask {
        var current = BinaryMask(mask.width, mask.height, mask.copyValues())
        repeat(passes.coerceAtLeast(0)) {
            val next = BinaryMask(current.width, current.height)
            for (y in 0 until current.height) {
                for (x in 0 until current.width) {
                    var set = 0
                    var total = 0
                    for (dy in -radius..radius) for (dx in -radius..radius) {
                        val nx = x + dx
                        val ny = y + dy
                        if (nx in 0 until current.width && ny in 0 until current.height) {
                            total++
                            if (current.get(nx, ny)) set++
                        }
                    }
                    // Ties count as set: for example, a corner pixel with 2 of its 4 in-bounds
                    // window pixels set becomes set.
                    next.set(x, y, set * 2 >= total)
                }
            }
            // Each pass reads only the previous pass's result, never pixels already rewritten in
            // the same pass.
            current = next
        }
        return current
    }

    private fun dilate(mask: BinaryMask, radius: Int): BinaryMask = morph(mask, radius, erodeMode = false)
    private fun erode(mask: BinaryMask, radius: Int): BinaryMask = morph(mask, radius, erodeMode = true)

    // Pixels outside the mask count as unset for dilation and as set for erosion, so closing keeps
    // foreground that reaches the border.
    private fun morph(mask: BinaryMask, radius: Int, erodeMode: Boolean): BinaryMask {
        val out = BinaryMask(mask.width, mask.height)
        for (y in 0 until mask.height) for (x in 0 until mask.width) {
            // Erosion starts out set and is cleared by the first unset pixel in the window.
            // Dilation starts out unset and is set by the first set pixel.
            var hit = erodeMode
            // The labelled break leaves both nested window loops once the result is decided.
            loop@ for (dy in -radius..radius) for (dx in -radius..radius) {
                val nx = x + dx
                val ny = y + dy
                val inside = nx in 0 until mask.width && ny in 0 until mask.height
                val value = if (inside) mask.get(nx, ny) else erodeMode
                if (erodeMode && !value) { hit = false; break@loop }
                if (!erodeMode && value) { hit = true; break@loop }
            }
            out.set(x, y, hit)
        }
        return out
    }
}
