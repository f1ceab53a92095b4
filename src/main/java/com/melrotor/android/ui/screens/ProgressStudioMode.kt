package com.melrotor.android.ui.screens

/**
 * Private, so only this file can use these modes.
 */
private enum class ProgressStudioMode {
    SCAN_COMPARISON,
    OVERLAY_COMPARISON,
}
