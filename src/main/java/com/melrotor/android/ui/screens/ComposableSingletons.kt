/*
 * Holds fixed Compose content as top-level internal lambdas: button labels, prompts, a warning, an
 * icon, and two text panels for screens in this package. Each lambda is created once, so callers
 * pass the same instance as a slot argument instead of building a new one each time. The receiver
 * type decides where each can go: RowScope content needs a slot that runs its content in a row,
 * ColumnScope content needs a column slot, and receiver-less ones fit any plain composable slot.
 * None of them holds state; all draw fixed text, with theme colors and type read from
 * MaterialTheme when they run.
 */
package com.melrotor.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means this can only be passed to a slot that supplies a row scope.
 */
internal val saveWeightLabel: @Composable RowScope.() -> Unit = {
    Text("Save weight")
}

internal val skipButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Skip")
}

internal val updateWeightPrompt: @Composable () -> Unit = {
    Text("Update current weight?")
}

internal val retakeScanLabel: @Composable RowScope.() -> Unit = {
    Text("Retake scan")
}

internal val continueAnywayLabel: @Composable RowScope.() -> Unit = {
    Text("Continue anyway")
}

internal val bodyOutlineWarning: @Composable () -> Unit = {
    Text("Body outline may be obscured")
}

internal val allowCameraLabel: @Composable RowScope.() -> Unit = {
    Text("Allow camera")
}

/**
 * Draws its own padded Column with 4 dp gaps, so the caller's ColumnScope places it as one block.
 */
internal val mathNotAiContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text("Math, not AI guesswork.", style = MaterialTheme.typography.titleSmall)
        // The dimmer onSurfaceVariant color and bodySmall style set this apart from the titleSmall
        // heading above it.
        Text(
            "MelroTor calculates measurements from pixel geometry, landmarks, proportions, perspective, and calibration data. Your photos provide the geometry used for those calculations\u2014they are not sent to a third-party AI service to interpret or profile your body.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it.
 */
internal val checkCircleIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.CheckCircle, contentDescription = null)
}

internal val scanGuideLabel: @Composable RowScope.() -> Unit = {
    Text("SCAN GUIDE")
}

internal val personalCalibrationLabel: @Composable RowScope.() -> Unit = {
    Text("PERSONAL CALIBRATION")
}

/**
 * No Spacer is placed, so the leading space in " Retake" is the only gap after the icon.
 */
internal val retakeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Delete, contentDescription = null)
    Text(" Retake")
}

internal val savingProgressContent: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 22 dp size with a 2 dp stroke gives a small indeterminate spinner beside the text.
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        Column {
            Text("Saving automatically", style = MaterialTheme.typography.titleMedium)
            Text(
                "MelroTor is verifying and preserving the four original photos, processing the scan, and starting synchronization.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
