/*
 * Turns a per-pixel float confidence mask into a cleaned binary mask and a set of preview bitmaps.
 * render first resizes the raw values to the source bitmap's size when they differ, then
 * thresholds them and runs the MaskCleanup chain. It then traces a thickened boundary, which
 * renderOutline draws in green with an optional blurred glow. That outline bitmap is composited
 * both over a copy of the source and over black. The returned RenderedMasks also carries component
 * sizes, foreground statistics and the elapsed milliseconds for the cleanup and outline stages.
 */
package com.melrotor.vision.core.android

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import com.melrotor.vision.core.algorithm.BinaryMask
import com.melrotor.vision.core.algorithm.ContourExtractor
import com.melrotor.vision.core.algorithm.FloatMask
import com.melrotor.vision.core.algorithm.MaskCleanup
import com.melrotor.vision.core.api.ScanVisionOptions

internal object BitmapMaskRenderer {
    fun render(
        source: Bitmap,
        rawWidth: Int,
        rawHeight: Int,
        rawValues: FloatArray,
        options: ScanVisionOptions,
    ): RenderedMasks {
        // The raw array must hold exactly one value per raw pixel in row-major order; a mismatch
        // throws IllegalArgumentException before any bitmap work starts.
        require(rawValues.size == rawWidth * rawHeight)
        // When the sizes already match, the raw array is used directly, so the later confidence
        // average reads the same values the float mask was built from.
        val values = if (rawWidth == source.width && rawHeight == source.height) {
            rawValues
        } else {
            resizeFloatMask(rawValues, rawWidth, rawHeight, source.width, source.height)
        }
        val floatMask = FloatMask(source.width, source.height, values)
        val maskStart = System.nanoTime()
        val binary = floatMask.binary(options.maskThreshold)
        // Component sizes are measured on the thresholded mask before any cleanup, so they
        // describe the regions as first found rather than after filtering and smoothing.
        val componentSizes = MaskCleanup.componentSizes(binary)
        // Cleanup runs inside out: small components are dropped, gaps closed, holes filled and
        // majority smoothing applied with the literal 1 and the configured pass count. Then
        // components are filtered again on the smoothed result.
        val cleaned = MaskCleanup.run {
            keepLargestConnectedComponent(
                smoothMajority(
                    fillInternalHoles(
                        closeSmallGaps(
                            keepLargestConnectedComponent(binary, options.minimumComponentPixels),
                            options.smallGapRadiusPx,
                        ),
                        options.fillHolePixels,
                    ),
                    1,
                    options.smoothingPasses,
                ),
                options.minimumComponentPixels,
            )
        }
        // Integer division truncates to whole milliseconds, so 2_700_000 ns reports 2.
        val maskElapsed = (System.nanoTime() - maskStart) / 1_000_000
        val outlineStart = System.nanoTime()
        // Thickness is floored at 1 and then halved with integer division before thicken: 5 px
        // gives 2, while 1 px gives 0.
        val outline = ContourExtractor.thicken(ContourExtractor.boundary(cleaned), options.outlineThicknessPx.coerceAtLeast(1) / 2)
        val outlineBitmap = renderOutline(outline, options.glowRadiusPx)
        val outlineElapsed = (System.nanoTime() - outlineStart) / 1_000_000

        // The copy is requested mutable because a Canvas needs a mutable bitmap; drawing with a
        // null paint keeps the outline's alpha, so its transparent areas show the photo.
        val liveScanFrame = source.copy(Bitmap.Config.ARGB_8888, true).apply {
            Canvas(this).drawBitmap(outlineBitmap, 0f, 0f, null)
        }
        // The black fill must come before the outline draw so the outline sits on an opaque
        // background instead of a transparent one.
        val scanResult = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            canvas.drawColor(Color.BLACK)
            canvas.drawBitmap(outlineBitmap, 0f, 0f, null)
        }

        // Averages the raw confidence only over pixels that survive cleanup; when none survive,
        // count stays 0 and the average is reported as 0.
        val values2 = cleaned.copyValues()
        var sum = 0.0
        var count = 0
        for (i in values.indices) if (values2[i]) {
            sum += values[i]
            count++
        }
        // foregroundFraction is the surviving foreground pixel count over the total pixel count,
        // e.g. 1,000 of a 100x100 mask gives 0.1.
        return RenderedMasks(
            rawMask = bitmapFromFloatMask(floatMask),
            cleanedMaskBitmap = bitmapFromBinary(cleaned, foregroundColor = Color.WHITE, transparentBackground = true),
            silhouette = bitmapFromBinary(cleaned, foregroundColor = Color.BLACK, transparentBackground = true),
            outline = outlineBitmap,
            outlineOverOriginal = liveScanFrame,
            outlineOverBlack = scanResult,
            cleanedBinary = cleaned,
            componentSizes = componentSizes,
            foregroundFraction = cleaned.countForeground().toDouble() / (cleaned.width * cleaned.height),
            averageForegroundConfidence = if (count == 0) 0f else (sum / count).toFloat(),
            maskCleanupMs = maskElapsed,
            outlineGenerationMs = outlineElapsed,
        )
    }

    /**
     * Every pixel starts as transparent or opaque black, and only set mask pixels are overwritten
     * with foregroundColor.
     */
    private fun bitmapFromBinary(mask: BinaryMask, foregroundColor: Int, transparentBackground: Boolean): Bitmap {
        val pixels = IntArray(mask.width * mask.height) { if (transparentBackground) Color.TRANSPARENT else Color.BLACK }
        for (y in 0 until mask.height) for (x in 0 until mask.width) if (mask.get(x, y)) pixels[y * mask.width + x] = foregroundColor
        return Bitmap.createBitmap(pixels, mask.width, mask.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Each confidence becomes an opaque grey level, clamped to 0..255: 0.5 maps to 127, and values
     * above 1 map to 255.
     */
    private fun bitmapFromFloatMask(mask: FloatMask): Bitmap {
        val pixels = IntArray(mask.width * mask.height)
        for (y in 0 until mask.height) for (x in 0 until mask.width) {
            val v = (mask.get(x, y) * 255f).toInt().coerceIn(0, 255)
            pixels[y * mask.width + x] = Color.argb(255, v, v, v)
        }
        return Bitmap.createBitmap(pixels, mask.width, mask.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * The blurred glow pass at alpha 130 of 255 is drawn first, so the sharp full-opacity line
     * lands on top of it; a radius of 0 or less skips the glow.
     */
    private fun renderOutline(edge: BinaryMask, glowRadius: Int): Bitmap {
        val output = Bitmap.createBitmap(edge.width, edge.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        if (glowRadius > 0) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = GREEN
                alpha = 130
                maskFilter = BlurMaskFilter(glowRadius.toFloat(), BlurMaskFilter.Blur.NORMAL)
            }
            drawPixels(canvas, edge, paint)
        }
        drawPixels(canvas, edge, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GREEN })
        return output
    }

    /**
     * Scans the whole mask and issues one drawPoint per set pixel, so cost grows with both the
     * mask area and the edge pixel count.
     */
    private fun drawPixels(canvas: Canvas, mask: BinaryMask, paint: Paint) {
        for (y in 0 until mask.height) for (x in 0 until mask.width) {
            if (mask.get(x, y)) canvas.drawPoint(x.toFloat(), y.toFloat(), paint)
        }
    }

    // Nearest-neighbour resampling of the raw mask to the target size.
    private fun resizeFloatMask(source: FloatArray, sourceWidth: Int, sourceHeight: Int, targetWidth: Int, targetHeight: Int): FloatArray {
        val result = FloatArray(targetWidth * targetHeight)
        for (y in 0 until targetHeight) {
            // Pixel centres are aligned before truncating: with source height 4 and target height
            // 8, y=3 gives 3.5*4/8-0.5=1.25, so row 1. The coerceIn call keeps edge rows inside
            // the source.
            val sy = (((y + 0.5f) * sourceHeight / targetHeight) - 0.5f).toInt().coerceIn(0, sourceHeight - 1)
            for (x in 0 until targetWidth) {
                val sx = (((x + 0.5f) * sourceWidth / targetWidth) - 0.5f).toInt().coerceIn(0, sourceWidth - 1)
                result[y * targetWidth + x] = source[sy * sourceWidth + sx]
            }
        }
        return result
    }

    /**
     * Opaque green packed as an ARGB int.
     */
    private const val GREEN = 0xFF00FF66.toInt()
}
