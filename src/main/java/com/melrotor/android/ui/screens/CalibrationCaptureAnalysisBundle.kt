/*
 * Holds one capture's view analysis together with its readiness snapshot and capture metadata as a
 * single value.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.scan.calibration.CalibrationReadinessSnapshot
import com.melrotor.android.scan.calibration.ViewAnalysis

/**
 * As a data class, equality and copy cover all three parts.
 */
internal data class CalibrationCaptureAnalysisBundle(
    val analysis: ViewAnalysis,
    val poseSnapshot: CalibrationReadinessSnapshot,
    val captureMetadata: CalibrationCaptureMetadata,
)
