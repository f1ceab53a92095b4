package com.melrotor.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can construct or reference it.
 */
private data class Destination(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
