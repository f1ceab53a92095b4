/*
 * Works on a row-major float body mask in which values of 0.5 or more count as body. A seed is
 * first snapped to a nearby body pixel and flood-filled into a 4-connected component. A single row
 * of that component, or of the raw mask, is then reduced to the horizontal run nearest a given
 * column. The remaining checks take such runs as plain pixel spans and test them against the frame
 * margins and a torso core.
 */
package com.melrotor.android.scan.calibration

object CalibrationTorsoContour {
    private const val THRESHOLD = 0.5f

    fun componentContainingSeed(
        maskData: FloatArray,
        width: Int,
        height: Int,
        seedX: Int,
        seedY: Int,
    ): CalibrationTorsoComponent? {
        val start = nearestBodyPixel(maskData, width, height, seedX, seedY) ?: return null
        val visited = BooleanArray(width * height)
        // The queue is pushed and popped at cursor, so it acts as a stack and the fill is
        // depth-first. Each pixel is marked visited before it is pushed, so it enters at most once
        // and width*height slots always suffice.
        val queue = IntArray(width * height)
        var cursor = 0
        var count = 0
        var left = start.first
        var right = start.first
        var top = start.second
        var bottom = start.second

        fun enqueue(x: Int, y: Int) {
            if (x !in 0 until width || y !in 0 until height) return
            val index = y * width + x
            if (visited[index] || maskData[index] < THRESHOLD) return
            visited[index] = true
            queue[cursor++] = index
        }

        enqueue(start.first, start.second)
        while (cursor > 0) {
            val index = queue[--cursor]
            val x = index % width
            val y = index / width
            count += 1
            left = minOf(left, x)
            right = maxOf(right, x)
            top = minOf(top, y)
            bottom = maxOf(bottom, y)
            enqueue(x - 1, y)
            enqueue(x + 1, y)
            enqueue(x, y - 1)
            enqueue(x, y + 1)
        }
        // Regions under 1,000 pixels or 1.5% of the image are rejected; a 640x480 mask needs
        // 4,608.
        val minimumPixels = maxOf(1_000, (width * height * 0.015).toInt())
        if (count < minimumPixels) return null
        // The visited array holds exactly the filled pixels, so it doubles as the component's
        // membership mask.
        return CalibrationTorsoComponent(visited, left, top, right, bottom)
    }

    fun inFrameAnchorContour(
        componentSegment: Pair<Int, Int>,
        anchorCorridor: Pair<Int, Int>,
        width: Int,
        safetyMarginPx: Int,
    ): Pair<Int, Int>? {
        val (componentLeft, componentRight) = componentSegment
        val (visibleLeft, visibleRight) = anchorCorridor
        // The corridor is returned only if it keeps the margin from both edges and lies within the
        // component's span on that row.
        val insideFrame = visibleLeft >= safetyMarginPx &&
            visibleRight <= width - 1 - safetyMarginPx
        val contiguousWithTorso = componentLeft <= visibleLeft && componentRight >= visibleRight
        return anchorCorridor.takeIf { insideFrame && contiguousWithTorso }
    }

    fun segmentContainingAnchor(
        maskData: FloatArray,
        componentPixels: BooleanArray?,
        rowStart: Int,
        width: Int,
        centerX: Int,
        allowWholeRowSearch: Boolean,
    ): Pair<Int, Int>? {
        // When a component mask is given, membership comes from it alone, and otherwise from the
        // threshold. Indexes are rowStart + x, so rowStart must be the row's first index.
        fun belongs(x: Int): Boolean {
            val index = rowStart + x
            return componentPixels?.get(index) ?: (maskData[index] >= THRESHOLD)
        }

        val clippedCenter = centerX.coerceIn(0, width - 1)
        var seed = clippedCenter.takeIf(::belongs)
        if (seed == null) {
            // Without whole-row search, the outward scan reaches 14% of the width and at least 5
            // px, so width 480 gives 67. The left side is tested first at each radius, so ties go
            // left.
            val searchRadius = if (allowWholeRowSearch) width - 1 else maxOf(5, (width * 0.14).toInt())
            for (radius in 1..searchRadius) {
                val left = centerX - radius
                val right = centerX + radius
                if (left >= 0 && belongs(left)) {
                    seed = left
                    break
                }
                if (right < width && belongs(right)) {
                    seed = right
                    break
                }
            }
        }
        seed ?: return null
        var left = seed
        // The run grows in both directions while pixels belong, giving inclusive ends.
        while (left > 0 && belongs(left - 1)) left -= 1
        var right = seed
        while (right < width - 1 && belongs(right + 1)) right += 1
        return left to right
    }

    fun sideArmCrossesTorsoCore(
        armX: Double,
        torsoLeft: Int,
        torsoRight: Int,
        armRadiusPx: Int,
    ): Boolean {
        val torsoWidth = (torsoRight - torsoLeft + 1).coerceAtLeast(1)
        // The torso core leaves out a margin on each side of at least one
        // fifth of the torso span, or 1.6 arm radii if that is wider.
        val allowedOverlap = maxOf(armRadiusPx * 1.6, torsoWidth * 0.20)
        val coreLeft = torsoLeft + allowedOverlap
        val coreRight = torsoRight - allowedOverlap
        // A torso too narrow to keep a core never counts as crossed. For example, width 100 with
        // arm radius 10 gives an overlap of max(16, 20) = 20, so the core runs from left+20 to
        // right-20.
        if (coreRight <= coreLeft) return false

        val armLeft = armX - armRadiusPx
        val armRight = armX + armRadiusPx
        // The arm spans one radius on each side of armX, and it crosses when that span and the
        // core overlap as open intervals.
        return armLeft < coreRight && armRight > coreLeft
    }

    private fun nearestBodyPixel(
        maskData: FloatArray,
        width: Int,
        height: Int,
        seedX: Int,
        seedY: Int,
    ): Pair<Int, Int>? {
        val centerX = seedX.coerceIn(0, width - 1)
        val centerY = seedY.coerceIn(0, height - 1)
        if (maskData[centerY * width + centerX] >= THRESHOLD) return centerX to centerY
        // Rings grow out to 16% of the shorter side, at least 12 px. Each ring, clipped to the
        // image, scans its top and bottom rows and then its side columns. The first hit is
        // therefore on the smallest ring that has one, but is not necessarily the closest pixel in
        // straight-line distance.
        val maxRadius = maxOf(12, (minOf(width, height) * 0.16).toInt())
        for (radius in 1..maxRadius) {
            val left = maxOf(0, centerX - radius)
            val right = minOf(width - 1, centerX + radius)
            val top = maxOf(0, centerY - radius)
            val bottom = minOf(height - 1, centerY + radius)
            for (x in left..right) {
                if (maskData[top * width + x] >= THRESHOLD) return x to top
                if (maskData[bottom * width + x] >= THRESHOLD) return x to bottom
            }
            for (y in top..bottom) {
                if (maskData[y * width + left] >= THRESHOLD) return left to y
                if (maskData[y * width + right] >= THRESHOLD) return right to y
            }
        }
        return null
    }
}
