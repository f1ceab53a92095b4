/*
 * Stateless composable fragments for a scan history screen: button contents that pair an outline
 * icon, a fixed-width spacer and a text label, plain text labels, an empty-state message and a
 * header. The receiver scopes decide where each can be called: RowScope ones fit row-based content
 * such as button bodies, and LazyItemScope ones fit lazy list items. None holds state, so call
 * order does not matter.
 */
package com.melrotor.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable public fun RowScope.renderOpenScanLabel() { Text("Open scan") }

@Composable public fun renderPhotoLabel() { Text("PHOTO") }

/**
 * The icon has a null content description, so the text alone labels the button for accessibility;
 * the spacer here is 6dp, against 8dp in the back and title rows.
 */
@Composable public fun RowScope.renderHidePhotoButton() {
    Icon(imageVector = Icons.Outlined.VisibilityOff, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Hide Photo")
}

@Composable public fun RowScope.renderBackButton() {
    Icon(imageVector = Icons.Outlined.ArrowBack, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Back")
}

/**
 * The inner Column pads its content by 20dp and puts 8dp between the icon and the two texts.
 */
@Composable public fun ColumnScope.renderEmptyState() {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Icon(imageVector = Icons.Outlined.PhotoLibrary, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text("No scans yet", style = MaterialTheme.typography.titleMedium)
        Text(
            "Complete your first scan to begin tracking visual progress.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * ElevatedCard supplies a ColumnScope to its content, which is the receiver renderEmptyState
 * requires.
 */
@Composable public fun LazyItemScope.renderScanCard() { ElevatedCard(modifier = Modifier.fillMaxWidth()) { renderEmptyState() } }

/**
 * This has the same layout as renderBackButton with a different label.
 */
@Composable public fun RowScope.renderScanHistoryTitle() {
    Icon(imageVector = Icons.Outlined.ArrowBack, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Scan History")
}

@Composable public fun renderOutlineLabel() { Text("OUTLINE") }

/**
 * Both texts are emitted with no wrapping container, so the calling item's layout decides how they
 * are placed.
 */
@Composable public fun LazyItemScope.renderHeaderText() {
    Text("Scan History", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
    Text(
        "Open previous scans and view the original photos saved on this device.",
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
