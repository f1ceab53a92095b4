/*
 * Records per-stage durations in milliseconds plus a total, each defaulting to zero.
 */
package com.melrotor.vision.core.api

data class ProcessingTimes(
    val orientationNormalizationMs: Long = 0,
    val segmentationMs: Long = 0,
    val maskCleanupMs: Long = 0,
    val outlineGenerationMs: Long = 0,
    val poseDetectionMs: Long = 0,
    val alignmentMs: Long = 0,
    val totalMs: Long = 0
)
