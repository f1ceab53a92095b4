/*
 * Supplies one dark Material 3 color scheme to every composable wrapped in MelroTorTheme.
 */
package com.melrotor.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here keep darkColorScheme's default values.
 */
private val MelroTorColors = darkColorScheme(
    primary = Color(0xFF7EF0B8),
    onPrimary = Color(0xFF062018),
    secondary = Color(0xFF76B7FF),
    tertiary = Color(0xFFF5CF7A),
    background = Color(0xFF07100F),
    onBackground = Color(0xFFE7EFEA),
    surface = Color(0xFF101D1A),
    onSurface = Color(0xFFE7EFEA),
    surfaceVariant = Color(0xFF182723),
    onSurfaceVariant = Color(0xFFAAB8B3),
    error = Color(0xFFFF8B75),
)

@Composable
fun MelroTorTheme(content: @Composable () -> Unit) {
    // Only the color scheme is overridden; typography and shapes keep MaterialTheme defaults.
    MaterialTheme(
        colorScheme = MelroTorColors,
        content = content,
    )
}
