/*
 * Pairs a bitmap with its calibration frame geometry so both are passed together.
 */
package com.melrotor.android.ui.screens

import android.graphics.Bitmap
import com.melrotor.android.scan.calibration.CalibrationFrameGeometry

internal data class CalibrationAnalysisFrame(
    val bitmap: Bitmap,
    val geometry: CalibrationFrameGeometry,
)
