/*
 * Decoded upright bitmap with its EXIF orientation, downsampling flag and warnings.
 */
package com.melrotor.vision.core.android

import android.graphics.Bitmap

internal data class NormalizedImage(
    val bitmap: Bitmap,
    val exifOrientation: Int,
    val sampled: Boolean,
    val warnings: List<String>,
)
