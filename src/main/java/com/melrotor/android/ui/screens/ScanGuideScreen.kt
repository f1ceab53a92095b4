/*
 * Builds a scrolling setup guide for body scans out of a fixed set of titled cards, with no state
 * of its own; the only action is the Back button, which hands control to the caller's onBack.
 * ScanGuideScreen supplies each card's text to GuideCard, which lays out an icon, a title and that
 * text in one column. The Preview card also embeds FourViewPoseGuide, which draws one pose figure
 * per RetroPoseFacing entry using drawRetroPoseCharacter.
 */
package com.melrotor.android.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ScanGuideScreen(onBack: () -> Unit) {
    // The 14dp spacedBy gap applies only between lazy items, so spacing inside a single item has
    // to come from its own spacers.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The Spacer here separates the Back button from the heading within this one item; the
        // list's 14dp item gap does not reach it.
        item {
            OutlinedButton(onClick = onBack) { Text("Back") }
            Spacer(Modifier.height(14.dp))
            Text("Scan Guide", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
            Text("A few simple setup choices help MelroTor see your natural body outline consistently.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        item {
            GuideCard("Posture", Icons.Outlined.CameraAlt) {
                Text("Stand in your natural pose. Relax your arms and shoulders.")
                Text("Place your feet around shoulder-width apart.")
                Text("Keep the drop-guide vertical when possible.")
                Text("A T-pose is supported when it feels more comfortable.")
            }
        }
        item {
            GuideCard("Directions", Icons.Outlined.CameraAlt) {
                Text("Follow the front, right, back, and left prompts.")
                Text("Keep the direction guide aligned with your view.")
                Text("Turn only when prompted so the scan stays reliable.")
            }
        }
        item {
            GuideCard("Lighting", Icons.Outlined.WbSunny) {
                Text("Use bright, even lighting.")
                Text("Avoid strong backlighting and direct glare.")
                Text("Wear clothes that reveal your natural outline without being distracting.")
            }
        }
        item {
            GuideCard("Preview", Icons.Outlined.Person) {
                Text("Steady the device while each front, right, back, and left preview captures.")
                Text("The best capture is the one where your outline is centered and fully visible.")
                FourViewPoseGuide()
            }
        }
        item {
            GuideCard("Adjust", Icons.Outlined.WbSunny) {
                Text("Use height and width adjustments to improve alignment.")
                Text("Nudge the body to line up the outline.")
                Text("Keep the final pose natural.")
            }
        }
        item {
            GuideCard("Privacy", Icons.Outlined.Security) {
                Text("MelroTor avoids images tied to your identity.")
                Text("Your persistent 3D avatar model is not stored in the cloud.")
                Text("On-device modeling helps protect privacy.")
            }
        }
        // This trailing item adds 8dp plus the 14dp item gap, so 22dp sits below the last card
        // before the 20dp content padding.
        item {
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * The caller's content runs as a ColumnScope extension inside the same Column as the icon and
 * title, so the 8dp spacing applies between every child, including each line of text the caller
 * passes.
 */
@Composable internal fun GuideCard(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The icon has a null content description, so accessibility services skip it and the
            // title carries the meaning.
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary); Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium); content()
        }
    }
}

@Composable
internal fun FourViewPoseGuide() {
    // The theme colour is read here because the Canvas draw lambda is not composable and cannot
    // read MaterialTheme itself.
    val color = MaterialTheme.colorScheme.primary
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each entry gets an equal-weight column, so the figures share the row width left after
        // the 8dp gaps, in declaration order from left to right.
        RetroPoseFacing.entries.forEach { facing ->
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // With aspect ratio 0.55 the height is width / 0.55; a 110px-wide canvas is 200px
                // tall, and its inset of 8.8px yields a drawing rect from (8.8, 8.8) to (101.2,
                // 191.2).
                Canvas(Modifier.fillMaxWidth().aspectRatio(0.55f)) {
                    // Keep the figure clear of the canvas edges
                    val inset = size.minDimension * 0.08f
                    drawRetroPoseCharacter(
                        Rect(inset, inset, size.width - inset, size.height - inset),
                        facing,
                        false,
                        color
                    )
                }
                // The label comes from the constant name: it is lowercased and its first character
                // uppercased, so a constant named ABC_DEF would read Abc_def.
                Text(
                    facing.name.lowercase().replaceFirstChar { it.uppercase() },
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
