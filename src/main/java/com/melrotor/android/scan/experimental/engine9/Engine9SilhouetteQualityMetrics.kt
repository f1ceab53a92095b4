/*
 * Serializable silhouette quality measurements: contour availability, segmentation confidence and
 * cross-view evidence count are required, while the other measures default to zero.
 */
package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

/**
 * When decoding, input that omits a defaulted property gets zero for it.
 */
@Serializable
data class Engine9SilhouetteQualityMetrics(
    val localContourAvailable: Boolean,
    val segmentationConfidence: Double,
    val crossViewEvidenceCount: Int,
    val localWidthDiscontinuity: Double = 0.0,
    val contourCurvature: Double = 0.0,
    val edgeInstability: Double = 0.0,
    val localCenterDrift: Double = 0.0,
    val crossViewDisagreement: Double = 0.0,
    val traceRows: Int = 0,
)
