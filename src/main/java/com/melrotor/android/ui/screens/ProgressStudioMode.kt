package com.melrotor.android.ui.screens

/**
 * Internal, so the Progress studio in Screens.kt can use these modes.
 */
internal enum class ProgressStudioMode {
    SCAN_COMPARISON,
    OVERLAY_COMPARISON,
}
