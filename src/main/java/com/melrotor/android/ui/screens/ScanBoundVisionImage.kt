/*
 * Raw image bytes tagged with their scan id, angle and comparison role.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.domain.ScanAngle

data class ScanBoundVisionImage(
    val scanId: String,
    val angle: ScanAngle,
    val bytes: ByteArray,
    val role: ProgressComparisonRole,
)
