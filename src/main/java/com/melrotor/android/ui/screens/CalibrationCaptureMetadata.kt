/*
 * Records one calibration capture's stored and analyzed image sizes, EXIF rotation and flip, and
 * crop policy.
 */
package com.melrotor.android.ui.screens

internal data class CalibrationCaptureMetadata(
    val storedWidth: Int,
    val storedHeight: Int,
    val analyzedWidth: Int,
    val analyzedHeight: Int,
    val exifRotationDegrees: Int,
    val exifFlipped: Boolean,
    val orientationAppliedByDecoder: Boolean,
    val cropPolicy: String,
)
