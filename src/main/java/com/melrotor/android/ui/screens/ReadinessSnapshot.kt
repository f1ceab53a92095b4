/*
 * Runs readiness analysis on one camera frame, taking the view and near flag from the calibration
 * step so callers pass only step and bitmap.
 */
package com.melrotor.android.ui.screens

import android.graphics.Bitmap
import com.melrotor.android.scan.calibration.CalibrationReadinessAnalyzer
import com.melrotor.android.scan.calibration.CalibrationReadinessSnapshot
import com.melrotor.android.scan.calibration.CalibrationStep

internal suspend fun readinessSnapshot(
    analyzer: CalibrationReadinessAnalyzer,
    step: CalibrationStep,
    bitmap: Bitmap,
): CalibrationReadinessSnapshot = analyzer.analyze(step.view, bitmap, step.near)
