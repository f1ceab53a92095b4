/*
 * Overlays the previous scan's green outline on the current corrected image. Both scans' pose
 * landmarks feed AlignmentEstimator; its transform is reported as AlignmentData and turned into a
 * Matrix that draws the outline onto a transparent layer, which is then blended over a copy of the
 * current image.
 */
package com.melrotor.vision.core.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.melrotor.vision.core.algorithm.AlignmentEstimator
import com.melrotor.vision.core.api.AlignmentData
import com.melrotor.vision.core.api.ScanVisionResult

/**
 * Maps the previous scan's green outline onto the current image through the pose-anchor
 * transform and draws it over the current image at the given opacity.
 */
internal object ScanAlignmentRenderer {
    fun render(previous: ScanVisionResult, current: ScanVisionResult, overlayOpacity: Float): AlignmentRender {
        val base = current.correctedImage
        val outline = previous.greenOutline
        // Missing inputs return no bitmaps and no alignment data, only the message.
        if (base == null || outline == null) return AlignmentRender(null, null, null, "Both scans need an image and an outline to align")
        val transform = AlignmentEstimator.estimate(
            AlignmentEstimator.fromPoseLandmarks(previous.poseLandmarks),
            AlignmentEstimator.fromPoseLandmarks(current.poseLandmarks),
        )
        val data = AlignmentData(transform.scale, transform.translateX, transform.translateY, transform.rotationDegrees, transform.confidence, transform.warnings)
        // The estimator reports a rejected fit as confidence 0 with the reason as its warning.
        if (transform.confidence <= 0.0) return AlignmentRender(null, null, data, transform.warnings.firstOrNull() ?: "Alignment failed")
        // Points go through rotation about the origin, then scaling, then translation: with 0°,
        // scale 2 and offset (10, 5), outline pixel (3, 4) lands at (16, 13).
        val matrix = Matrix().apply {
            setRotate(transform.rotationDegrees.toFloat())
            postScale(transform.scale.toFloat(), transform.scale.toFloat())
            postTranslate(transform.translateX.toFloat(), transform.translateY.toFloat())
        }
        // Any part of the outline that maps outside the current image's bounds is clipped.
        val aligned = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        Canvas(aligned).drawBitmap(outline, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        // Drawing goes onto a mutable copy, so the current scan's own image is left as it is.
        val overlay = base.copy(Bitmap.Config.ARGB_8888, true)
        // Opacity is clamped to 0..1 first, so 0.5 gives alpha 127 and 2.0 gives 255.
        val paint = Paint().apply { alpha = (overlayOpacity.coerceIn(0f, 1f) * 255).toInt() }
        Canvas(overlay).drawBitmap(aligned, 0f, 0f, paint)
        return AlignmentRender(overlay, aligned, data, null)
    }
}
