package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

/**
 * Raw, view-derived measurements. Width values ending in `Px` are in pixels;
 * `scaleCentimetersPerPixel`, when known, relates them to centimeters.
 */
@Serializable
data class Engine9Observation(
    val view: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val poseValid: Boolean,
    val poseConfidence: Double,
    val silhouetteValid: Boolean,
    val silhouetteConfidence: Double,
    val chestWidthPx: Double?,
    val waistWidthPx: Double?,
    val abdomenWidthPx: Double?,
    val hipWidthPx: Double?,
    val scaleCentimetersPerPixel: Double? = null,
    val scaleMethod: String? = null,
    val scaleConfidence: Double = 0.0,
    // Per-view reference span (pixel distance) and the normalization state.
    val poseReferenceSpanPx: Double? = null,
    val segmentationReferenceSpanPx: Double? = null,
    val rawReferenceSpanPx: Double? = null,
    val normalizedReferenceSpan: Double? = null,
    val crossViewScaleFactor: Double? = null,
    val normalizationMethod: String? = null,
    val normalizationConfidence: Double = 0.0,
    val normalizationWarnings: List<String> = emptyList(),
    val normalizedChestWidth: Double? = null,
    val normalizedWaistWidth: Double? = null,
    val normalizedAbdomenWidth: Double? = null,
    val normalizedHipWidth: Double? = null,
    val contourTraces: Map<String, Engine9ContourTrace> = emptyMap(),
    val diagnosticReasons: List<String> = emptyList(),
    val sourceImage: String,
)
