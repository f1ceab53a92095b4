/*
 * Pairs raw image bytes with the preview layer they were rendered for.
 */
package com.melrotor.android.ui.screens

data class SelectedVisionPreviewImage(
    val bytes: ByteArray,
    val layer: VisionPreviewLayer,
)
