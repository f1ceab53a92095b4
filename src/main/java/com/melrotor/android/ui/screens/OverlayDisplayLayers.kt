package com.melrotor.android.ui.screens

/**
 * Image layers for the overlay display: [photoBytes] is always present, [outlineBytes] is an
 * optional outline layer (null when there is none).
 */
data class OverlayDisplayLayers(
    val photoBytes: ByteArray,
    val outlineBytes: ByteArray?,
    /** Opacity of the outline layer. */
    val outlineOpacity: Float,
)
