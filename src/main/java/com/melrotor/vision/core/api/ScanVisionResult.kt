/*
 * Bundles the outcome of one scan run: a status, the image stages as nullable bitmaps, pose
 * points, confidence, timings and warnings.
 */
package com.melrotor.vision.core.api

import android.graphics.Bitmap

/**
 * Status and the seven bitmaps have no defaults, so they must always be passed, even as null; the
 * other fields default to empty lists, zero, null or a new ProcessingTimes.
 */
data class ScanVisionResult(
    val status: VisionStatus,
    val correctedImage: Bitmap?,
    val personMask: Bitmap?,
    val cleanedMask: Bitmap?,
    val transparentSilhouette: Bitmap?,
    val greenOutline: Bitmap?,
    val outlineOverOriginal: Bitmap?,
    val outlineOverBlack: Bitmap?,
    val poseLandmarks: List<PosePoint> = emptyList(),
    val confidence: Float = 0f,
    val alignmentTransform: AlignmentData? = null,
    val overlayImage: Bitmap? = null,
    val alignedOutline: Bitmap? = null,
    val warnings: List<String> = emptyList(),
    val processingTimeMs: ProcessingTimes = ProcessingTimes(),
    val failureReason: String? = null,
)
