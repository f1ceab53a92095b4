/*
 * Shows a form that edits a profile's baseline stats and optional body-composition inputs, then
 * saves the result. Each numeric field has two states: a text draft that the user types into, and
 * a canonical metric value in cm or kg. Every edit that parses updates the canonical value, and a
 * unit switch rebuilds the drafts from those canonical values. Saving parses the drafts again to
 * check them against fixed ranges. It then copies the profile with the canonical values and calls
 * onSave followed by onCancel. Dates are kept as ISO yyyy-MM-dd strings, and the platform
 * DatePickerDialog fills them in.
 */
package com.melrotor.android.ui.screens

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.melrotor.android.domain.FormulaSex
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanHistoryRules
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.UnitConversions
import com.melrotor.android.domain.UnitFormatters
import com.melrotor.android.domain.UnitSystem
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * Renders nothing until a profile is given. While isSaving is true the save button is disabled,
 * but Cancel stays active.
 */
@Composable
fun EditProfileScreen(
    profile: Profile?,
    scans: List<ScanRecord>,
    initialUnitSystem: UnitSystem,
    isSaving: Boolean,
    onSave: (Profile, UnitSystem) -> Unit,
    onCancel: () -> Unit
) {
    // The early return comes before any remember call, so no draft state exists while the profile
    // is null.
    if (profile == null) return
    val context = LocalContext.current

    // Every draft is keyed on profile.id, so passing a different profile resets all fields. The
    // weight and waist drafts follow unitSystem, so a later change to initialUnitSystem leaves
    // them as they are.
    var unitSystem by remember(profile.id) { mutableStateOf(initialUnitSystem) }
    // Holds the last height in cm that parsed from either the metric or the feet/inches fields.
    // The saved profile takes its height from here, not from the drafts.
    var safeHeightCm by remember(profile.id) { mutableStateOf(profile.heightCm) }
    // These canonical values are always in kg and cm, whatever unit system is shown. A null waist
    // means no waist is recorded.
    var canonicalStartingWeightKg by remember(profile.id) { mutableStateOf(profile.startingWeightKg) }
    var canonicalCurrentWeightKg by remember(profile.id) { mutableStateOf(profile.currentWeightKg) }
    var canonicalWaistCm by remember(profile.id) { mutableStateOf(profile.waistAtBaselineCm) }
    var draftDisplayName by remember(profile.id) { mutableStateOf(profile.displayName) }
    // Metric height text uses one decimal place, so 172.46 cm shows as "172.5".
    var draftHeight by remember(profile.id) { mutableStateOf(decimal(profile.heightCm)) }
    // Feet and inches come from the same conversion of heightCm; the inches part is shown with one
    // decimal place.
    var draftFeet by remember(profile.id) { mutableStateOf(UnitConversions.centimetersToFeetAndInches(profile.heightCm).feet.toString()) }
    var draftInches by remember(profile.id) {
        mutableStateOf(decimal(UnitConversions.centimetersToFeetAndInches(profile.heightCm).inches))
    }
    // Weight text is formatted in initialUnitSystem, the same system that unitSystem starts with,
    // so the labels and values agree on first display.
    var draftStartingWeight by remember(profile.id) {
        mutableStateOf(UnitFormatters.weightValue(profile.startingWeightKg, initialUnitSystem))
    }
    var draftCurrentWeight by remember(profile.id) {
        mutableStateOf(UnitFormatters.weightValue(profile.currentWeightKg, initialUnitSystem))
    }
    // A missing waist shows as an empty field, and an empty field is how the save step treats the
    // waist as not given.
    var draftWaist by remember(profile.id) {
        mutableStateOf(
            profile.waistAtBaselineCm?.let { UnitFormatters.lengthValue(it, initialUnitSystem)
            }.orEmpty()
        )
    }
    // Stores only the calendar date of baselineCreatedAt. The helper accepts an ISO instant or a
    // plain date and falls back to today.
    var baselineDate by remember(profile.id) { mutableStateOf(profile.baselineCreatedAt.toLocalDate().toString()) }
    var dateOfBirth by remember(profile.id) { mutableStateOf(profile.dateOfBirth) }
    var formulaSex by remember(profile.id) { mutableStateOf(profile.formulaSex) }
    // These two states are remembered without a key, so they carry over when a different profile
    // is passed.
    var showWaistHelp by remember { mutableStateOf(false) }
    var error: String? by remember { mutableStateOf<String?>(null) }
    // Only used to choose between the two baseline hint messages near the end of the first card.
    val completedScanCount = ScanHistoryRules.completed(scans).size

    // Re-renders every draft field from the canonical metric values in the newly chosen unit system.
    fun switchUnits(next: UnitSystem) {
        // Choosing the system already in use does nothing, so text the user is still typing is not
        // reformatted.
        if (next == unitSystem) return
        unitSystem = next
        // Both the metric and the feet/inches drafts are rebuilt, so whichever height fields
        // appear next match safeHeightCm.
        draftHeight = decimal(safeHeightCm)
        val heightParts = UnitConversions.centimetersToFeetAndInches(safeHeightCm)
        draftFeet = heightParts.feet.toString()
        draftInches = decimal(heightParts.inches)
        // Weights are re-rendered from the canonical kg values. A draft that never parsed is
        // replaced by the last value that did.
        draftStartingWeight = UnitFormatters.weightValue(canonicalStartingWeightKg, next)
        draftCurrentWeight = UnitFormatters.weightValue(canonicalCurrentWeightKg, next)
        // A null canonical waist gives an empty field, whatever was typed but failed to parse.
        draftWaist = canonicalWaistCm?.let { UnitFormatters.lengthValue(it, next) }.orEmpty()
        error = null
    }

    // Holds four items: the section heading, the baseline card, the body-composition card, and the
    // error message with the save and cancel buttons.
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            // The heading semantics let accessibility services treat this label as a section
            // heading.
            SectionLabel(
                text = "BASELINE STATS",
                modifier = Modifier.semantics { heading() }
            )
        }

        item {
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Outlined.Straighten, null, tint = MaterialTheme.colorScheme.primary)
                    Text(
                        "BASELINE STATS",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // Input is cut to 80 characters as it is typed. Saving also trims it and requires
                // 2 to 80 characters.
                OutlinedTextField(
                    value = draftDisplayName,
                    onValueChange = {
                        draftDisplayName = it.take(80)
                        error = null
                    },
                    label = { Text("Display name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Text("Preferred measurement system", fontWeight = FontWeight.Medium)
                // Adds one segment per UnitSystem entry. IMPERIAL is labelled "US customary" and
                // every other entry is labelled "Metric".
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    UnitSystem.entries.forEachIndexed { index, option ->
                        SegmentedButton(
                            selected = unitSystem == option,
                            onClick = { switchUnits(option) },
                            shape = SegmentedButtonDefaults.itemShape(index, UnitSystem.entries.size)
                        ) { Text(if (option == UnitSystem.IMPERIAL) "US customary" else "Metric") }
                    }
                }
                // Imperial height is entered as whole feet plus decimal inches. Metric height is
                // one centimetre field.
                if (unitSystem == UnitSystem.IMPERIAL) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Feet accept digits only. The draft is assigned before parseHeight runs,
                        // so the parse sees the new feet together with the current inches.
                        OutlinedTextField(
                            value = draftFeet,
                            onValueChange = {
                                draftFeet = it.numeric(decimal = false)
                                parseHeight(unitSystem, draftHeight, draftFeet, draftInches)?.let {
                                    // safeHeightCm changes only when both feet and inches parse. A
                                    // blank or partial entry leaves the last good height in place.
                                    safeHeightCm = it
                                }
                                error = null
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            label = { Text("ft") }, modifier = Modifier.weight(1f))
                        // Inches allow one decimal point. As with feet, the new draft is stored
                        // first and then the full height is parsed again.
                        OutlinedTextField(
                            value = draftInches,
                            onValueChange = {
                                draftInches = it.numeric()
                                parseHeight(unitSystem, draftHeight, draftFeet, draftInches)?.let {
                                    safeHeightCm = it
                                }
                                error = null
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            label = { Text("in") }, modifier = Modifier.weight(1f))
                    }
                } else {
                    // In metric the typed centimetres become safeHeightCm directly whenever the
                    // text parses.
                    OutlinedTextField(
                        value = draftHeight,
                        onValueChange = {
                            draftHeight = it.numeric()
                            draftHeight.toDoubleOrNull()?.let { safeHeightCm = it }
                            error = null
                        },
                        label = { Text("Height (cm)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth())
                }
                // A starting weight that parses is converted from the shown unit into canonical kg
                // at once, so a later unit switch starts from this value.
                OutlinedTextField(
                    value = draftStartingWeight,
                    onValueChange = {
                        draftStartingWeight = it.numeric()
                        draftStartingWeight.toDoubleOrNull()?.let {
                            canonicalStartingWeightKg = UnitConversions.canonicalWeight(it,
                                unitSystem)
                        }
                        error = null
                    },
                    label = { Text("Starting Weight (${UnitFormatters.weightUnit(unitSystem)})") },
                    supportingText = { Text("Required") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Follows the same rule as the starting weight: only text that parses updates
                // canonicalCurrentWeightKg.
                OutlinedTextField(
                    value = draftCurrentWeight,
                    onValueChange = {
                        draftCurrentWeight = it.numeric()
                        draftCurrentWeight.toDoubleOrNull()?.let {
                            canonicalCurrentWeightKg = UnitConversions.canonicalWeight(it,
                                unitSystem)
                        }
                        error = null
                    },
                    label = { Text("Current Weight (${UnitFormatters.weightUnit(unitSystem)})") },
                    supportingText = { Text("Required") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // A blank waist sets the canonical value to null. Text that does not parse, such
                // as a lone ".", keeps the previous canonical waist.
                OutlinedTextField(
                    value = draftWaist,
                    onValueChange = {
                        draftWaist = it.numeric()
                        canonicalWaistCm = if (draftWaist.isBlank()) null else {
                            draftWaist.toDoubleOrNull()?.let {
                                UnitConversions.canonicalLength(it, unitSystem)
                            } ?: canonicalWaistCm
                        }
                        error = null
                    },
                    label = {
                        Text("Waist at Navel (${UnitFormatters.lengthUnit(unitSystem)})")
                    },
                    supportingText = { Text("Optional") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Toggles the measuring instructions shown below and swaps the arrow icon to
                // match.
                TextButton(
                    onClick = { showWaistHelp = !showWaistHelp }
                ) {
                    Icon(
                        if (showWaistHelp) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                        null
                    )
                    Spacer(Modifier.size(8.dp))
                    Text("How to measure Waist at Navel")
                }
                if (showWaistHelp) {
                    Text(
                        "Measure around your waist at belly-button level while standing relaxed. Keep the tape level and measure after a normal exhale.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Opens the picker at the stored baseline date. DatePickerDialog months are
                // zero-based, hence the −1 going in and the +1 in the callback.
                OutlinedButton(
                    onClick = {
                        val initialDate = baselineDate.toLocalDate()
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                baselineDate = LocalDate.of(year, month + 1, day).toString()
                            },
                            initialDate.year,
                            initialDate.monthValue - 1,
                            initialDate.dayOfMonth
                        ).show()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Outlined.CalendarMonth, null)
                    Spacer(Modifier.size(8.dp))
                    Text("Baseline date: $baselineDate")
                }
                // The hint depends only on whether any completed scans exist, not on what this
                // form holds.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Outlined.Info, null, tint = MaterialTheme.colorScheme.primary)
                    Text(
                        if (completedScanCount > 0)
                            "Baseline complete: height, weight, and a completed scan are available."
                        else
                            "Height and weight are saved. Complete one scan to finish the usable baseline.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

            }
        }
        }

        item {
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    "BODY COMPOSITION INPUTS",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "Optional profile information improves estimates. Existing profiles remain valid without it.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // With no date of birth, or one that fails to parse, the picker opens 30 years
                // before today.
                OutlinedButton(
                    onClick = {
                        val initialDate = dateOfBirth
                            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                            ?: LocalDate.now().minusYears(30)
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                dateOfBirth = LocalDate.of(year, month + 1, day).toString()
                                // Picking a date clears any earlier validation message, since the
                                // date-of-birth check may now pass.
                                error = null
                            },
                            initialDate.year,
                            initialDate.monthValue - 1,
                            initialDate.dayOfMonth
                        ).show()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Outlined.CalendarMonth, null)
                    Spacer(Modifier.size(8.dp))
                    Text("Date of birth: " + (dateOfBirth ?: "Not set"))
                }
                // Clearing is offered only when a date is set. A null date of birth is valid and
                // skips its check at save.
                if (dateOfBirth != null) {
                    TextButton(onClick = { dateOfBirth = null; error = null }) {
                        Text("Clear date of birth")
                    }
                }
                Text("Formula sex", fontWeight = FontWeight.Medium)
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // null comes first so the leftmost segment is "Not set", and choosing it
                    // stores null in formulaSex.
                    val choices = listOf(null, FormulaSex.MALE, FormulaSex.FEMALE)
                    choices.forEachIndexed { index, value ->
                        SegmentedButton(
                            selected = formulaSex == value,
                            onClick = { formulaSex = value; error = null },
                            shape = SegmentedButtonDefaults.itemShape(
                                index = index,
                                count = choices.size
                            )
                        ) {
                            Text(
                                when (value) {
                                    null -> "Not set"
                                    FormulaSex.MALE -> "Male"
                                    FormulaSex.FEMALE -> "Female"
                                }
                            )
                        }
                    }
                }
                Text(
                    text = "Used only to select published sex-specific formulas. MelroTor never guesses this value.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        }

        item {
            // Every failing check's message is joined into this one line, which stays until the
            // next edit clears it.
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error
                )
            }
            // Parses every draft again and converts weights and waist to kg and cm. This means the
            // limits are the same in both unit systems: a metric height of "95" gives 95.0, which
            // is outside 100..250 and adds "Enter a valid height.".
            Button(
                onClick = {
                    val parsedHeight = parseHeight(unitSystem, draftHeight, draftFeet, draftInches)
                    val parsedStartingKg = draftStartingWeight.toDoubleOrNull()?.let {
                        UnitConversions.canonicalWeight(it, unitSystem)
                    }
                    val parsedCurrentKg = draftCurrentWeight.toDoubleOrNull()?.let {
                        UnitConversions.canonicalWeight(it, unitSystem)
                    }
                    val parsedWaistCm = if (draftWaist.isNotBlank()) {
                        draftWaist.toDoubleOrNull()?.let { UnitConversions.canonicalLength(it, unitSystem) }
                    } else null
                    val parsedBaselineDate = runCatching { LocalDate.parse(baselineDate) }.getOrNull()
                    val parsedDateOfBirth = dateOfBirth?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                    val errors = buildList {
                        // Length is measured after trimming, so a name made only of spaces fails
                        // this check.
                        if (draftDisplayName.trim().length !in 2..80) {
                            add("Enter a display name between 2 and 80 characters.")
                        }
                        if (parsedHeight == null || parsedHeight !in 100.0..250.0) {
                            add("Enter a valid height.")
                        }
                        if (parsedStartingKg == null || parsedStartingKg !in 30.0..350.0) {
                            add("Enter a valid Starting Weight.")
                        }
                        if (parsedCurrentKg == null || parsedCurrentKg !in 30.0..350.0) {
                            add("Enter a valid Current Weight.")
                        }
                        // The waist is checked only when its field is not blank. An empty waist is
                        // allowed and is saved as null.
                        if (draftWaist.isNotBlank() && (parsedWaistCm == null || parsedWaistCm !in 30.0..250.0)) {
                            add("Enter a valid Waist or leave it blank.")
                        }
                        if (parsedBaselineDate == null) {
                            add("Choose a valid Baseline date.")
                        }
                        // A date of birth, when set, must parse, must not be in the future, and
                        // must be no more than 120 years before today.
                        if (dateOfBirth != null && (parsedDateOfBirth == null ||
                                parsedDateOfBirth.isAfter(LocalDate.now()) ||
                                parsedDateOfBirth.isBefore(LocalDate.now().minusYears(120)))
                        ) {
                            add("Choose a valid date of birth or clear it.")
                        }
                    }
                    if (errors.isNotEmpty()) {
                        // All messages are shown at once, separated by spaces, and nothing is
                        // saved.
                        error = errors.joinToString(" ")
                    } else {
                        // Here parsedBaselineDate is not null, because a null date would have
                        // added an error above. The date becomes midnight in the device's time
                        // zone, written as an ISO instant string.
                        val baselineCreatedAt = parsedBaselineDate!!
                            .atStartOfDay(ZoneId.systemDefault()).toInstant().toString()
                        // The copy takes the canonical fields, not the parsed locals. Fields the
                        // form does not edit keep the profile's values.
                        val updated = profile.copy(
                            displayName = draftDisplayName.trim(),
                            heightCm = safeHeightCm,
                            startingWeightKg = canonicalStartingWeightKg,
                            currentWeightKg = canonicalCurrentWeightKg,
                            baselineCreatedAt = baselineCreatedAt,
                            waistAtBaselineCm = if (draftWaist.isNotBlank()) canonicalWaistCm else null,
                            dateOfBirth = dateOfBirth,
                            formulaSex = formulaSex
                        )
                        // onCancel runs straight after onSave, so a successful save also goes
                        // through the caller's cancel path.
                        onSave(updated, unitSystem)
                        onCancel()
                    }
                },
                enabled = !isSaving,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save Baseline Stats") }
            TextButton(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Cancel") }
        }
    }
}

private fun decimal(value: Double) = "%.1f".format(Locale.US, value)

// Keeps digits and, when decimals are allowed, only the first decimal point.
private fun String.numeric(decimal: Boolean = true) =
    filter { it.isDigit() || decimal && it == '.' }
        .let { text ->
            val firstDot = text.indexOf('.')
            // Everything after the first dot has its dots removed, so "1.2.3a" filters to "1.2.3"
            // and becomes "1.23". With decimal false, "5.9" becomes "59".
            if (firstDot < 0) text else text.take(firstDot + 1) + text.drop(firstDot + 1)
                .replace(".", "")
        }

/**
 * Imperial needs an integer in feet and a number in inches; if either fails, the function returns
 * null early and metricHeight is ignored. Metric parses the centimetre text only.
 */
private fun parseHeight(unitSystem: UnitSystem, metricHeight: String, feet: String, inches: String): Double? =
    if (unitSystem == UnitSystem.IMPERIAL) UnitConversions.feetAndInchesToCentimeters(feet.toIntOrNull()
        ?: return null, inches.toDoubleOrNull() ?: return null)
    else metricHeight.toDoubleOrNull()

// Accepts an ISO instant or a plain ISO date; falls back to today when neither parses.
private fun String.toLocalDate() = runCatching {
    // An instant string is turned into the date it falls on in the device's time zone.
    Instant.parse(this).atZone(ZoneId.systemDefault()).toLocalDate()
}.getOrElse {
    // take(10) keeps a leading yyyy-MM-dd part, so a string that Instant.parse rejects but that
    // starts with an ISO date still yields that date.
    runCatching { LocalDate.parse(take(10)) }.getOrElse { LocalDate.now() }
}
