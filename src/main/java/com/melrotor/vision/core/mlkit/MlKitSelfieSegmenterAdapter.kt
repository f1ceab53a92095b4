/*
 * Runs ML Kit selfie segmentation on one still bitmap and copies the mask's float confidences into
 * a row-major FloatArray delivered through the callback; a failure is reported as a 0 by 0 output
 * with null values and the error.
 */
package com.melrotor.vision.core.mlkit

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.melrotor.vision.core.api.PersonSegmentationProcessor
import com.melrotor.vision.core.api.SegmentationOutput
import java.nio.ByteOrder

/**
 * ML Kit selfie segmentation on a still bitmap; the mask's float confidences become
 * SegmentationOutput values.
 */
class MlKitSelfieSegmenterAdapter : PersonSegmentationProcessor {
    private val segmenter = Segmentation.getClient(
        SelfieSegmenterOptions.Builder().setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE).build(),
    )

    override fun segment(bitmap: Bitmap, callback: (SegmentationOutput) -> Unit) {
        segmenter.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { mask ->
                val buffer = mask.buffer.duplicate().order(ByteOrder.nativeOrder())
                // Reading from a rewound duplicate leaves the mask buffer's own position
                // untouched; each value takes 4 bytes, and any entries past the buffer's end are
                // filled with 0f.
                buffer.rewind()
                val values = FloatArray(mask.width * mask.height) { if (buffer.remaining() >= 4) buffer.float else 0f }
                callback(SegmentationOutput(mask.width, mask.height, values))
            }
            .addOnFailureListener { error -> callback(SegmentationOutput(0, 0, null, error)) }
    }

    override fun close() = segmenter.close()
}
