/*
 * Holds one scan angle's vision preview: a status message, a confidence score and optional PNG
 * byte arrays for outlines, overlays and the current image; the companion builds an image-free
 * result for when no preview can be shown.
 */
package com.melrotor.android.vision

import com.melrotor.android.domain.ScanAngle

/**
 * Data-class equality compares the ByteArray fields by reference, so equal bytes in separate
 * arrays make two previews unequal.
 */
data class ScanVisionPreview(
    val currentScanId: String?,
    val previousScanId: String?,
    val angle: ScanAngle,
    val message: String,
    val confidence: Float = 0f,
    val currentOutlinePng: ByteArray? = null,
    val outlineOverOriginalPng: ByteArray? = null,
    val previousOutlineOverOriginalPng: ByteArray? = null,
    val comparisonOverlayPng: ByteArray? = null,
    val currentImagePng: ByteArray? = null,
    val alignedOutlinePng: ByteArray? = null,
) {
    // True when at least one image besides the previous scan's outline is present.
    val available: Boolean
        get() = currentOutlinePng != null ||
            outlineOverOriginalPng != null ||
            comparisonOverlayPng != null ||
            currentImagePng != null ||
            alignedOutlinePng != null

    companion object {
        /**
         * Leaves confidence at 0 and every PNG null, so available is false; angle falls back to
         * FRONT when not given.
         */
        fun unavailable(
            message: String,
            scanId: String? = null,
            angle: ScanAngle = ScanAngle.FRONT,
        ): ScanVisionPreview {
            return ScanVisionPreview(
                currentScanId = scanId,
                previousScanId = null,
                angle = angle,
                message = message,
            )
        }
    }
}
