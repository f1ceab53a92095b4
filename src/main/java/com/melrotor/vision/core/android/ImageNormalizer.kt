/*
 * Decodes an image from a content Uri into an upright ARGB bitmap whose longer side is at most
 * maximumDimension. The Uri is opened three times: once for EXIF, once for bounds only, and once
 * for the subsampled decode. EXIF orientation and the caller's mirror flag are combined into one
 * Matrix, and a final scale follows. Each replaced intermediate bitmap is recycled, and warnings
 * collected along the way are returned with the result.
 */
package com.melrotor.vision.core.android

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import com.melrotor.vision.core.algorithm.OrientationMapping

import java.io.FileNotFoundException

import kotlin.math.max

import android.media.ExifInterface

internal object ImageNormalizer {
    @Throws(FileNotFoundException::class)
    fun normalize(
        resolver: ContentResolver,
        uri: Uri,
        requestedMirror: Boolean,
        maximumDimension: Int,
    ): NormalizedImage {
        // Values below 256 throw IllegalArgumentException.
        require(maximumDimension >= 256)
        val warnings = mutableListOf<String>()
        // An EXIF read failure is not fatal: it is recorded as a warning and orientation falls
        // back to 1.
        val exif = try {
            resolver.openInputStream(uri)?.use { ExifInterface(it) }
        } catch (error: Throwable) {
            warnings += "EXIF metadata could not be read: ${error.message ?: error.javaClass.simpleName}"
            null
        }
        val exifOrientation = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ?: 1

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val boundsStream = requireNotNull(resolver.openInputStream(uri)) { "Image input could not be opened" }
        boundsStream.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Image input could not be decoded" }

        // Power-of-two subsampling until the decoded image is at most twice the requested size.
        var sampleSize = 1
        // For a 4000x3000 image with maximumDimension 1024, 4000 exceeds 2048, so sampleSize
        // becomes 2. Then 2000 is within 2048, so the loop stops.
        while (max(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize) > maximumDimension * 2) sampleSize *= 2
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decodeStream = requireNotNull(resolver.openInputStream(uri)) { "Image input could not be opened" }
        val decoded = requireNotNull(decodeStream.use { BitmapFactory.decodeStream(it, null, decodeOptions) }) {
            "Image input could not be decoded"
        }
        val transform = OrientationMapping.fromExif(exifOrientation)
        // The xor means an EXIF mirror and a requested mirror cancel each other out.
        val mirrorHorizontal = transform.mirrorHorizontal xor requestedMirror
        if (exif == null) warnings += "Missing or invalid EXIF metadata; orientation defaulted to 0 degrees"

        val matrix = Matrix().apply {
            // Both transforms use post, so the rotation is applied first and the horizontal flip
            // after it.
            if (transform.rotationDegreesClockwise != 0) postRotate(transform.rotationDegreesClockwise.toFloat())
            if (mirrorHorizontal) postScale(-1f, 1f)
        }
        // createBitmap may return the same instance, so the decoded bitmap is recycled only when a
        // distinct one was produced.
        var adjusted = if (!matrix.isIdentity) Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also {
            if (it !== decoded) decoded.recycle()
        } else decoded

        val downscaled = max(adjusted.width, adjusted.height) > maximumDimension
        if (downscaled) {
            // For a 2000x1500 bitmap with maximumDimension 1024, the ratio is 0.512, giving
            // 1024x768.
            val ratio = maximumDimension.toFloat() / max(adjusted.width, adjusted.height)
            val resized = Bitmap.createScaledBitmap(
                adjusted,
                (adjusted.width * ratio).toInt().coerceAtLeast(1),
                (adjusted.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
            if (resized !== adjusted) adjusted.recycle()
            adjusted = resized
        }

        // sampled is true if either subsampling or the final rescale reduced the resolution.
        return NormalizedImage(
            bitmap = adjusted,
            exifOrientation = exifOrientation,
            sampled = sampleSize > 1 || downscaled,
            warnings = warnings,
        )
    }
}
