package com.melrotor.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so the app module can construct and reference it.
 */
internal data class Destination(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
