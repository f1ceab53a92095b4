/*
 * Pairs previous and current scan results for alignment, with opacity defaulting to 0.8.
 */
package com.melrotor.vision.core.api

data class AlignmentRequest(
    val previous: ScanVisionResult,
    val current: ScanVisionResult,
    val opacity: Float = 0.8f
)
