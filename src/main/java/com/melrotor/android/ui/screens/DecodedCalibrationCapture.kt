/*
 * Pairs a decoded calibration bitmap with the metadata of its capture.
 */
package com.melrotor.android.ui.screens

import android.graphics.Bitmap

internal data class DecodedCalibrationCapture(
    val bitmap: Bitmap,
    val metadata: CalibrationCaptureMetadata,
)
