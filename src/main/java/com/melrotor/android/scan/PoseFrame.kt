/*
 * Carries one captured frame's body measurements for a scan angle as pixel spans and widths,
 * alongside landmark coverage, lighting, framing, sharpness and silhouette confidence scores and a
 * quality verdict with warnings.
 */
package com.melrotor.android.scan

import com.melrotor.android.domain.ScanAngle

/**
 * Optional fields default to null, zero, empty or a passed quality check, so only the core pose
 * spans are required.
 */
data class PoseFrame(
    val angle: ScanAngle,
    val imageWidth: Int,
    val imageHeight: Int,
    val bodyHeightPx: Double,
    val shoulderSpanPx: Double,
    val hipSpanPx: Double,
    val torsoLengthPx: Double,
    val landmarkCoverage: Double,
    val lightingScore: Double,
    val chestWidthPx: Double? = null,
    val waistWidthPx: Double? = null,
    val abdomenWidthPx: Double? = null,
    val silhouetteHipWidthPx: Double? = null,
    val silhouetteConfidence: Double = 0.0,
    val framingScore: Double = 0.0,
    val sharpnessScore: Double = 0.0,
    val qualityPassed: Boolean = true,
    val qualityWarnings: List<String> = emptyList(),
    val poseShoulderToAnkleSpanPx: Double? = null,
    val segmentationBodyHeightPx: Double? = null,
    val experimentalContourTraces: Map<String, LocalContourTrace> = emptyMap(),
)
