package com.melrotor.vision.core.android

import android.graphics.Bitmap
import com.melrotor.vision.core.algorithm.BinaryMask

/**
 * Every bitmap has the source bitmap's size; times are whole milliseconds.
 */
internal data class RenderedMasks(
    val rawMask: Bitmap,
    val cleanedMaskBitmap: Bitmap,
    val silhouette: Bitmap,
    val outline: Bitmap,
    val outlineOverOriginal: Bitmap,
    val outlineOverBlack: Bitmap,
    val cleanedBinary: BinaryMask,
    val componentSizes: List<Int>,
    val foregroundFraction: Double,
    val averageForegroundConfidence: Float,
    val maskCleanupMs: Long,
    val outlineGenerationMs: Long,
)
