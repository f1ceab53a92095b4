/*
 * Renders a card that summarizes a completed personal calibration record and offers a dialog for
 * recording a tape-measure comparison. The card shows the date, device, engine version and body
 * metrics, then one VerificationRow for each verification result. Verification results and saved
 * tape comparisons are first indexed by measurement name. Tapping a row's tape button stores that
 * measurement in local state, which opens TapeComparisonDialog. Saving forwards the typed value to
 * the caller, and dismissing clears the state so the dialog closes. Every displayed number passes
 * through sensitiveProgressValue together with hideNumbers, and hideNumbers also suppresses the
 * tape buttons.
 */
package com.melrotor.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melrotor.android.domain.UnitFormatters
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.scan.calibration.PersonalCalibrationRecord
import com.melrotor.android.scan.verification.TapeComparison
import com.melrotor.android.scan.verification.VerificationState
import com.melrotor.android.scan.verification.VerifiedMeasurement

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Only measurements with these names can receive a tape comparison; tapeEditableMeasurementNames
 * filters against this set.
 */
private val TAPE_COMPARISON_MEASUREMENTS = setOf("chest", "waist", "abdomen", "hips")

@Composable
fun PersonalCalibrationStatusCard(
    record: PersonalCalibrationRecord,
    unitSystem: UnitSystem,
    showStorageNote: Boolean = false,
    hideNumbers: Boolean = false,
    onTapeComparisonSubmitted: ((measurementName: String, tapeValue: Double, tapeInputUnitSystem: UnitSystem) -> Unit)? = null,
    onVerificationMeasurementSelected: ((measurementName: String) -> Unit)? = null,
) {
    // Holds the measurement whose tape dialog is open, where null means no dialog; it is
    // remembered locally, so it resets if the card leaves composition.
    var tapeInputMeasurement by remember { mutableStateOf<VerifiedMeasurement?>(null) }
    // associateBy keeps the last entry for a repeated name, so a duplicate measurement name
    // resolves to the later comparison.
    val tapeComparisonsByMeasurement = record.tapeComparisons.associateBy { it.measurementName }
    // Uses the same last-wins lookup; the fixed metric rows below use it to prefer a verification
    // value over the record's own field.
    val verificationByMeasurement = record.verification.associateBy { it.measurementName }
    // Recomputed on every recomposition from the verification list and used below to decide which
    // rows get a tape callback.
    val editableMeasurementNames = tapeEditableMeasurementNames(record.verification)
    ElevatedCard(
        modifier = Modifier.fillMaxWidth().testTag("personal-calibration-status"),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text("Personal Calibration: Complete", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("Completed: ${formatCalibrationDate(record.completedAt)}")
            Text("Device: ${record.deviceLabel}")
            Text("Calibration version: Engine ${record.engineVersion}")
            Text("Six accepted views", color = MaterialTheme.colorScheme.primary)
            // Chest, waist and hips always appear. Each uses the record's stored value when no
            // verification entry matches, or shows "Withheld" when a matching entry is withheld.
            CalibrationMetric("Chest", verifiedMetricValue(record.chestCm, verificationByMeasurement["chest"], unitSystem, hideNumbers))
            CalibrationMetric("Waist at navel", verifiedMetricValue(record.waistAtNavelCm, verificationByMeasurement["waist"], unitSystem, hideNumbers))
            // Abdomen has no record field, so its row appears only when a verification entry
            // exists; a null value there is shown as 0.0 unless the entry is withheld.
            verificationByMeasurement["abdomen"]?.let { CalibrationMetric("Abdomen", verifiedMetricValue(it.measurementValueCm ?: 0.0, it, unitSystem, hideNumbers)) }
            CalibrationMetric("Hips", verifiedMetricValue(record.hipsCm, verificationByMeasurement["hips"], unitSystem, hideNumbers))
            // The optional shoulder and torso metrics appear only when present and ignore
            // verification state.
            record.shoulderCircumferenceCm?.let { CalibrationMetric("Shoulder circumference", sensitiveProgressValue(UnitFormatters.length(it, unitSystem), hideNumbers)) }
            record.shoulderJointWidthCm?.let { CalibrationMetric("Shoulder joint width", sensitiveProgressValue(UnitFormatters.length(it, unitSystem), hideNumbers)) }
            record.torsoLengthCm?.let { CalibrationMetric("Torso length", sensitiveProgressValue(UnitFormatters.length(it, unitSystem), hideNumbers)) }
            // The verified section is omitted entirely for an empty verification list.
            if (record.verification.isNotEmpty()) {
                Text("MelroTor Verified", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // Rows follow the verification list's order, not the fixed metric order above.
                record.verification.forEach { measurement ->
                    VerificationRow(
                        measurement = measurement,
                        comparison = tapeComparisonsByMeasurement[measurement.measurementName],
                        unitSystem = unitSystem,
                        hideNumbers = hideNumbers,
                        onTapeComparisonRequested = onTapeComparisonSubmitted?.let {
                            // A tape callback exists only when the caller supplied a submit
                            // handler and the name is editable. Without one, the row shows no tape
                            // button. The callback just opens the dialog, and the caller's handler
                            // runs later from onSubmit.
                            if (measurement.measurementName in editableMeasurementNames) {
                                { tapeInputMeasurement = measurement }
                            } else {
                                null
                            }
                        },
                        onMeasurementSelected = onVerificationMeasurementSelected?.let {
                            { onVerificationMeasurementSelected(measurement.measurementName) }
                        },
                    )
                }
            }
            // Shown only when the caller asks for it.
            if (showStorageNote) {
                Text(
                    "Personal calibration is stored separately from measurement scans, so it does not create a Recent Scans entry.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // The dialog is placed outside the card and shows whenever a measurement is selected. Its
    // comparison is looked up again by name so that editing pre-fills the saved value. The current
    // unitSystem is passed with the submitted number.
    tapeInputMeasurement?.let { measurement ->
        TapeComparisonDialog(
            measurement = measurement,
            existingComparison = tapeComparisonsByMeasurement[measurement.measurementName],
            unitSystem = unitSystem,
            onSubmit = { tapeValue ->
                onTapeComparisonSubmitted?.invoke(measurement.measurementName, tapeValue, unitSystem)
            },
            onDismiss = { tapeInputMeasurement = null },
        )
    }
}

/**
 * Edits one tape value: the text is pre-filled, parsed, converted to centimeters and checked
 * against 25–300 cm. Save is enabled only for valid input, and both Save and Cancel end by calling
 * onDismiss.
 */
@Composable
fun TapeComparisonDialog(
    measurement: VerifiedMeasurement,
    existingComparison: TapeComparison?,
    unitSystem: UnitSystem,
    onSubmit: (Double) -> Unit,
    onDismiss: () -> Unit,
) {
    val initialInput = existingComparison
        ?.let { comparison -> if (unitSystem == UnitSystem.IMPERIAL) comparison.tapeValueCm / 2.54 else comparison.tapeValueCm }
        ?.let { String.format(Locale.ROOT, "%.1f", it) }
        .orEmpty()
    // These keys reset the text when the measurement, the saved comparison's id or the unit
    // changes; otherwise typed text survives recomposition.
    var input by remember(measurement.measurementName, existingComparison?.id, unitSystem) { mutableStateOf(initialInput) }
    // Blank or non-numeric text parses to null, which leaves Save disabled.
    val parsedInput = input.toDoubleOrNull()
    val inputValue = parsedInput?.let { value ->
        if (unitSystem == UnitSystem.IMPERIAL) value * 2.54 else value
    }
    val validInput = inputValue != null && inputValue.isFinite() && inputValue in 25.0..300.0
    AlertDialog(
        onDismissRequest = onDismiss,
        // The typed value is submitted in the selected unit; validation uses centimeters.
        confirmButton = { Button(onClick = { onSubmit(checkNotNull(parsedInput)); onDismiss() }, enabled = validInput) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Check ${measurement.measurementName.replaceFirstChar { it.uppercase() }} with tape") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tells the user that saving leaves the MelroTor estimate as it is.
                Text("This records a comparison only. It never replaces your MelroTor estimate.")
                // The error appears only for non-blank invalid text, so an empty field is not
                // flagged even though Save stays disabled.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    label = { Text("Tape measurement (${if (unitSystem == UnitSystem.IMPERIAL) "in" else "cm"})") },
                    supportingText = if (input.isNotBlank() && !validInput) {
                        { Text("Enter a value between 25 and 300 cm.") }
                    } else {
                        null
                    },
                    isError = input.isNotBlank() && !validInput,
                    singleLine = true,
                )
            }
        },
    )
}

/**
 * Shows either the withheld explanation or the value, confidence, evidence, saved comparison and
 * tape actions for one verification result.
 */
@Composable
private fun VerificationRow(
    measurement: VerifiedMeasurement,
    comparison: TapeComparison?,
    unitSystem: UnitSystem,
    hideNumbers: Boolean,
    onTapeComparisonRequested: (() -> Unit)?,
    onMeasurementSelected: (() -> Unit)?,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(measurement.measurementName.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.labelLarge)
        // Withheld rows show reasons and retake advice, with no value and no tape controls.
        if (measurement.verificationState == VerificationState.WITHHELD) {
            Text("Measurement withheld", fontWeight = FontWeight.Medium)
            // joinToString uses ", " by default; an empty reasons list yields "", which ifBlank
            // replaces with the fallback sentence.
            val reasons = measurement.withholdReasons.joinToString { friendlyVerificationSignal(it) }
            Text(
                reasons.ifBlank { "The required evidence was unavailable." },
                style = MaterialTheme.typography.bodySmall,
            )
            if (measurement.recommendedRetakeViews.isNotEmpty()) {
                // For example, ["FRONT", "LEFT_SIDE"] becomes "Retake: Front and Left Side".
                Text(
                    "Retake: ${measurement.recommendedRetakeViews.joinToString(" and ") { friendlyView(it) }}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // The value line is skipped when the value is null.
            measurement.measurementValueCm?.let { value ->
                Text(sensitiveProgressValue(UnitFormatters.length(value, unitSystem), hideNumbers), fontWeight = FontWeight.Medium)
            }
            // Any state other than withheld or verified is labelled lower confidence; a band named
            // HIGH renders as "High confidence".
            val state = if (measurement.verificationState == VerificationState.VERIFIED) "✓ Verified" else "Lower confidence"
            Text(
                "$state · ${measurement.confidenceBand.name.lowercase().replaceFirstChar { it.uppercase() }} confidence",
                style = MaterialTheme.typography.bodySmall,
            )
            if (measurement.evidence.isNotEmpty()) {
                Text(
                    "Why this is trusted: ${measurement.evidence.joinToString { friendlyVerificationSignal(it) }}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Tape and difference are both converted to the display unit. Zero or positive
            // differences get "+", and negatives keep the formatter's minus sign, so -1.27 cm in
            // imperial shows "-0.5".
            comparison?.let { saved ->
                val tape = if (unitSystem == UnitSystem.IMPERIAL) saved.tapeValueCm / 2.54 else saved.tapeValueCm
                val difference = if (unitSystem == UnitSystem.IMPERIAL) {
                    saved.tapeMinusEngineCm / 2.54
                } else {
                    saved.tapeMinusEngineCm
                }
                val unit = if (unitSystem == UnitSystem.IMPERIAL) "in" else "cm"
                val sign = if (difference >= 0) "+" else ""
                Text(
                    "Tape: ${String.format("%.1f", tape)} $unit · Tape − engine: $sign${String.format("%.1f", difference)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Tape actions are hidden whenever numbers are hidden.
            if (!hideNumbers && onTapeComparisonRequested != null) {
                OutlinedButton(onClick = onTapeComparisonRequested) {
                    Text(if (comparison == null) "Check with tape" else "Edit tape comparison")
                }
            }
            // Shown only for a saved comparison; its click invokes onMeasurementSelected, which
            // the card binds to this row's measurement name.
            if (!hideNumbers && comparison != null && onMeasurementSelected != null) {
                TextButton(onClick = onMeasurementSelected) { deleteTapeComparisonLabel() }
            }
        }
    }
}

/**
 * Maps known signal codes to phrases. Unknown codes fall back to lowercase with underscores turned
 * into spaces, so "FOO_BAR" becomes "foo bar".
 */
private fun friendlyVerificationSignal(value: String): String = when (value) {
    "NEAR_FRONT_TORSO_ACCEPTED" -> "front torso accepted"
    "NEAR_FRONT_TORSO_GATE" -> "front torso capture did not pass"
    "NEAR_SIDE_TORSO_ACCEPTED" -> "side torso accepted"
    "NEAR_SIDE_TORSO_GATE" -> "side torso capture did not pass"
    "KNOWN_SCALE" -> "known height scale"
    "NO_KNOWN_SCALE" -> "known height scale unavailable"
    "ENGINE9_LOWER_TORSO_AUTHORITY" -> "Engine 9 lower-torso result"
    "ENGINE8_LOWER_TORSO_FALLBACK" -> "Engine 8 fallback"
    "CROSS_VIEW_EVIDENCE" -> "front and side evidence"
    "MEASUREMENT_DIAGNOSTIC_UNAVAILABLE" -> "measurement evidence unavailable"
    "CALIBRATION_COMPLETED" -> "calibration complete"
    else -> value.lowercase().replace('_', ' ')
}

/**
 * Title-cases each underscore-separated word, so "LEFT_SIDE" becomes "Left Side".
 */
private fun friendlyView(value: String): String =
    value.lowercase().split('_').joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }

/**
 * Parses an ISO-8601 instant and formats it in the device's time zone. Any parse or format failure
 * returns the raw string unchanged.
 */
private fun formatCalibrationDate(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a")
        .format(Instant.parse(value).atZone(ZoneId.systemDefault()))
}.getOrElse { value }

/**
 * Shows a small muted label above a larger value, start-aligned across the full width.
 */
@Composable
private fun CalibrationMetric(label: String, value: String) {
    Column(horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
    }
}

/**
 * A withheld verification returns "Withheld". Otherwise a verification value is preferred, and the
 * legacy value is used when there is no verification or its value is null.
 */
private fun verifiedMetricValue(
    legacyValueCm: Double,
    verification: VerifiedMeasurement?,
    units: UnitSystem,
    hideNumbers: Boolean,
): String {
    if (verification?.verificationState == VerificationState.WITHHELD) return "Withheld"
    val valueCm = verification?.measurementValueCm ?: legacyValueCm
    return sensitiveProgressValue(UnitFormatters.length(valueCm, units), hideNumbers)
}

/**
 * Drops names outside the tape set and entries whose value is null, NaN or infinite; duplicate
 * names collapse into one set entry.
 */
fun tapeEditableMeasurementNames(results: List<VerifiedMeasurement>): Set<String> =
    results.asSequence()
        .filter { it.measurementName in TAPE_COMPARISON_MEASUREMENTS }
        .filter { it.measurementValueCm?.isFinite() == true }
        .map { it.measurementName }
        .toSet()

/**
 * The RowScope receiver restricts it to Row-scoped content, such as TextButton's content lambda.
 */
@Composable
private fun RowScope.deleteTapeComparisonLabel() {
    Text("Delete tape comparison")
}

@Composable
private fun RowScope.cancelLabel() {
    Text("Cancel")
}

@Composable
private fun measurementHintText() {
    Text("Enter a measurement between 25 and 300 cm.")
}

@Composable
private fun RowScope.saveComparisonLabel() {
    Text("Save comparison")
}
