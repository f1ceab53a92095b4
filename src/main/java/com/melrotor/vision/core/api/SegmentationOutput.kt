package com.melrotor.vision.core.api

/**
 * Row-major person confidences (0..1), width * height entries; null values or an error mean the
 * segmentation failed.
 */
data class SegmentationOutput(
    val width: Int,
    val height: Int,
    val confidenceValues: FloatArray?,
    val error: Throwable? = null,
)
