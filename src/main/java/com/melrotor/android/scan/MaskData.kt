/*
 * Wraps a per-pixel foreground confidence mask and measures body shape from it. from copies the
 * segmentation buffer into a row-major float array, and every query reads it through value. All
 * row analysis goes through bestRun, which splits a row into foreground runs and picks one near a
 * horizontal hint. bodyBounds unions the chosen runs into a box, while localContourTrace and
 * medianBandWidth map image coordinates to mask rows and scale run sizes back to image pixels.
 */
package com.melrotor.android.scan

import com.google.mlkit.vision.segmentation.SegmentationMask
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

internal class MaskData(val width: Int, val height: Int, private val confidence: FloatArray) {
    /**
     * Out-of-range pixels read as 0, below the threshold, so callers may probe past the mask edges
     * and get background.
     */
    private fun value(x: Int, y: Int): Float = if (x !in 0 until width || y !in 0 until height) {
        0f
    } else {
        confidence[(y * width) + x]
    }

    fun averageForegroundConfidence(bounds: MaskBounds): Double {
        // Samples a grid of at most about 160 by 240 points: a 480-wide, 600-tall box steps by 3
        // and 2.
        val xStep = max(1, bounds.width / 160)
        val yStep = max(1, bounds.height / 240)
        var total = 0.0
        var count = 0
        for (y in bounds.top..bounds.bottomInclusive step yStep) {
            for (x in bounds.left..bounds.rightInclusive step xStep) {
                val mask = value(x, y)
                if (mask >= FOREGROUND_THRESHOLD) {
                    total += mask
                    count += 1
                }
            }
        }
        // Only pixels at or above the threshold are averaged, so an all-background box yields 0.0
        // rather than dividing by zero.
        return if (count == 0) 0.0 else (total / count).coerceIn(0.0, 1.0)
    }

    fun bodyBounds(centerHint: Double): MaskBounds? {
        // Rows whose chosen run is narrower than about 1.8% of the mask width are ignored: width
        // 500 gives 9, width 100 gives the floor of 4.
        val minimumRunWidth = max(4, (width * 0.018).toInt())
        var top = height
        var bottom = -1
        var left = width
        var right = -1
        for (y in 0 until height) {
            val run = bestRun(y, centerHint)
            if (run != null && run.width >= minimumRunWidth) {
                top = min(top, y)
                bottom = max(bottom, y)
                left = min(left, run.start)
                right = max(right, run.endInclusive)
            }
        }
        // If no row qualified, top stays at height and bottom at -1, so this check returns null.
        return if (bottom >= top && right >= left) {
            MaskBounds(left, top, right, bottom)
        } else {
            null
        }
    }

    fun localContourTrace(
        imageY: Double,
        imageCenterX: Double,
        imageWidth: Int,
        imageHeight: Int,
    ): LocalContourTrace {
        // Guards the divisions below against zero dimensions.
        if (width <= 0 || height <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            return LocalContourTrace(emptyList(), false)
        }

        // Image coordinates become mask coordinates by ratio: imageY 960 of 1920 on a 256-row mask
        // gives row 128.
        val maskY = ((imageY * height) / imageHeight).toInt()
        val maskCenterX = (imageCenterX * width) / imageWidth
        // The window spans offsets -6 through 6, 13 rows, which is why completeness compares
        // against 13.
        val samples = (-LOCAL_CONTOUR_SAMPLE_HALF_WINDOW..LOCAL_CONTOUR_SAMPLE_HALF_WINDOW)
            .mapNotNull { offset ->
                val rowY = maskY + offset
                val run = bestRun(rowY, maskCenterX) ?: return@mapNotNull null
                // Runs narrower than about 1.2% of mask width are dropped, with a floor of 3:
                // width 144 gives 3.
                if (run.width < max(3, (width * 0.012).toInt())) {
                    return@mapNotNull null
                }
                LocalContourSample(
                    imageY = rowY * (imageHeight.toDouble() / height),
                    leftEdgePx = run.start * (imageWidth.toDouble() / width),
                    rightEdgePx = run.endInclusive * (imageWidth.toDouble() / width),
                    widthPx = run.width * (imageWidth.toDouble() / width),
                    centerPx = run.center * (imageWidth.toDouble() / width),
                )
            }
        // Complete when every row of the window produced a sample.
        return LocalContourTrace(samples, samples.size == 13)
    }

    fun medianBandWidth(
        imageY: Double,
        imageCenterX: Double,
        imageWidth: Int,
        imageHeight: Int,
        imageBandHalfHeight: Double,
    ): Double? {
        if (width <= 0 || height <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            return null
        }
        val maskCenterX = (imageCenterX * width) / imageWidth
        // A 48 px half band on a 1920 px image and 256-row mask gives 6 rows each side; at least 2
        // are used.
        val halfRows = max(2, ((imageBandHalfHeight * height) / imageHeight).toInt())
        val center = ((imageY * height) / imageHeight).toInt()
        val widths = ArrayList<Double>()
        // The band is clipped to the mask rows, so near an edge fewer rows are read.
        for (y in max(0, center - halfRows)..min(height - 1, center + halfRows)) {
            bestRun(y, maskCenterX)?.let { run ->
                if (run.width >= max(3, (width * 0.012).toInt())) {
                    widths += (run.width.toDouble() * imageWidth) / width
                }
            }
        }
        // Fewer than three qualifying rows returns null instead of a median.
        return if (widths.size < 3) null else widths.median()
    }

    /**
     * Rows outside the mask have no run.
     */
    private fun bestRun(y: Int, centerHint: Double): PixelRun? {
        if (y !in 0 until height) {
            return null
        }
        val runs = ArrayList<PixelRun>()
        var start = -1
        for (x in 0 until width) {
            val isForeground = value(x, y) >= FOREGROUND_THRESHOLD
            if (isForeground && start < 0) {
                start = x
            }
            if (!isForeground && start >= 0) {
                runs += PixelRun(start, x - 1)
                start = -1
            }
        }
        // Closes a run that reaches the last column.
        if (start >= 0) {
            runs += PixelRun(start, width - 1)
        }
        if (runs.isEmpty()) {
            return null
        }
        // Prefer the widest run covering the hint; otherwise weigh width against distance from the hint.
        return runs.filter { centerHint in it.start.toDouble()..it.endInclusive.toDouble() }
            .maxByOrNull { it.width }
            ?: runs.maxByOrNull { run ->
                val distance = kotlin.math.abs(run.center - centerHint)
                // A 20-wide run 30 away scores 14 and beats a 12-wide run 5 away scoring 11.
                run.width - (distance * 0.2)
            }
    }

    companion object {
        fun from(mask: SegmentationMask): MaskData {
            // The duplicate has its own position, so reading here leaves the mask's buffer
            // position unchanged.
            val buffer = mask.buffer.duplicate()
            buffer.order(ByteOrder.nativeOrder())
            buffer.rewind()
            val values = FloatArray(mask.width * mask.height) {
                // Values are clamped to 0..1, and cells beyond the buffer's data become 0.
                if (buffer.remaining() >= Float.SIZE_BYTES) buffer.float.coerceIn(0f, 1f) else 0f
            }
            return MaskData(mask.width, mask.height, values)
        }

        private const val FOREGROUND_THRESHOLD = 0.58f
        private const val LOCAL_CONTOUR_SAMPLE_HALF_WINDOW = 6
    }

}
