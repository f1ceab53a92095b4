/*
 * Renders a card of body-composition figures from a summary: the current result supplies BMI,
 * estimated body fat and waist-to-height, and the summary's trend supplies the trend row. Each of
 * these goes through BodyCompositionFormatter and is shown by CompositionMetric as a small label
 * over a large bold value. When an estimated body-fat range exists, its confidence is shown.
 * Otherwise a prompt for more profile information and all of the result's warnings appear in its
 * place. A disclaimer always ends the card.
 */
package com.melrotor.android.bodycomposition

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun BodyCompositionPanel(
    summary: BodyCompositionSummary,
    modifier: Modifier = Modifier,
) {
    // Reading the current result once means every row except the trend describes the same engine
    // run.
    val result = summary.current
    ElevatedCard(
        modifier = modifier
            .fillMaxWidth()
            .testTag("body-composition-panel"),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.MonitorHeart,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Text("BODY COMPOSITION", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            CompositionMetric("BMI", BodyCompositionFormatter.bmi(result))
            CompositionMetric("ESTIMATED BODY FAT", BodyCompositionFormatter.bodyFat(result))
            // Unlike the other rows, this label comes from the formatter, so its text can depend
            // on the result.
            CompositionMetric(BodyCompositionFormatter.waistToHeightLabel(result), BodyCompositionFormatter.waistToHeight(result))
            CompositionMetric("BODY COMPOSITION TREND", BodyCompositionFormatter.trend(summary.trend))
            // The confidence line appears only when a body-fat range was produced, and `it` is
            // that non-null range.
            result.estimatedBodyFat?.let {
                Text(
                    "Body composition confidence: ${BodyCompositionFormatter.confidence(it.confidence)}",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Text(
                BodyCompositionFormatter.inputSummary(result),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This repeats the null check above, so a card shows either the confidence line or the
            // prompt and warnings, never both.
            if (result.estimatedBodyFat == null) {
                Text(
                    "Add a little more profile information to improve this estimate.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The engine's warnings name what is missing or was refused.
                result.warnings.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            Text(
                "Body-fat estimates are informational and are not a medical body-composition measurement.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun CompositionMetric(
    label: String,
    value: String,
) {
    // Stacks the label above the value at full width, so every metric row lines up the same way.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    }
}
