/*
 * Sets the initial display mode from a preference flag and resolves a mode into a source. It
 * checks whether an outline belongs to the photo being viewed and hides progress values. A chosen
 * mode never falls back to the other format. Without its own content, it resolves to UNAVAILABLE.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.domain.ScanAngle

const val HIDDEN_PROGRESS_VALUE: String = "Hidden"

fun initialSavedScanDisplayMode(openInOutlineByDefault: Boolean): SavedScanDisplayMode =
    if (openInOutlineByDefault) SavedScanDisplayMode.OUTLINE else SavedScanDisplayMode.PHOTO

fun savedOutlineMatchesView(
    scanId: String,
    photoScanId: String,
    capturedAngles: Set<ScanAngle>,
    photoAngle: ScanAngle,
): Boolean {
    // Both conditions must hold: the same scan id, and the photo's angle among the captured
    // angles.
    return scanId == photoScanId && capturedAngles.contains(photoAngle)
}

/**
 * For example, OUTLINE mode with only a photo available yields UNAVAILABLE rather than PHOTO.
 */
fun savedScanDisplaySource(
    mode: SavedScanDisplayMode,
    photoAvailable: Boolean,
    outlineAvailable: Boolean,
): SavedScanDisplaySource =
    when {
        mode == SavedScanDisplayMode.PHOTO && photoAvailable -> SavedScanDisplaySource.PHOTO
        mode == SavedScanDisplayMode.OUTLINE && outlineAvailable -> SavedScanDisplaySource.OUTLINE
        else -> SavedScanDisplaySource.UNAVAILABLE
    }

fun hideSavedScanPhoto(): SavedScanDisplayMode = SavedScanDisplayMode.OUTLINE

fun sensitiveProgressValue(value: String, hideNumbers: Boolean): String =
    if (hideNumbers) HIDDEN_PROGRESS_VALUE else value
