/*
 * Holds the settings for one scan run in an immutable data class, and every field has a default.
 */
package com.melrotor.vision.core.api

/**
 * Callers can use named arguments or copy() to change single settings, and equality compares all
 * twelve fields.
 */
data class ScanVisionOptions(
    val testId: String = "scan",
    val mirrorHorizontal: Boolean = false,
    val maskThreshold: Float = 0.55f,
    val smoothingPasses: Int = 1,
    val minimumComponentPixels: Int = 1000,
    val outlineThicknessPx: Int = 3,
    val glowRadiusPx: Int = 0,
    val smallGapRadiusPx: Int = 1,
    val fillHolePixels: Int = 2000,
    val runPoseDetection: Boolean = true,
    val maximumWorkingDimension: Int = 2160,
    val expectedView: ScanView = ScanView.UNKNOWN,
)
