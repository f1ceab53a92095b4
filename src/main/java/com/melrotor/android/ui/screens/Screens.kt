package com.melrotor.android.ui.screens

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrotor.android.MelroTorApplication
import com.melrotor.android.bodycomposition.BodyCompositionAdapter
import com.melrotor.android.bodycomposition.BodyCompositionPanel
import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.data.settings.unitSystem
import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ProfileRules
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanHistoryRules
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.ScanStatus
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.UnitConversions
import com.melrotor.android.domain.UnitFormatters
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.scan.calibration.PersonalCalibrationRecord
import com.melrotor.android.ui.ActionState
import com.melrotor.android.ui.GettingStartedStage
import com.melrotor.android.ui.MelroTorViewModel
import com.melrotor.android.ui.PersonalCalibrationGuidance
import com.melrotor.android.ui.ProgressScanPair
import com.melrotor.android.ui.ProgressStudioComparison
import com.melrotor.android.ui.screens.ScreensComposableSingletons as S
import com.melrotor.android.vision.ScanVisionPreview
import java.time.Instant
import java.util.Locale

// The fixed labels and icon rows of these screens live in ScreensComposableSingletons.

/** The screen-wide ViewModel that MelroTorApp holds, for its suspend loaders that the call sites do not pass. */
@Composable
internal fun sharedViewModel(): MelroTorViewModel = viewModel(LocalActivity.current as ComponentActivity)

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
}

@Composable
fun SectionCard(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            content()
        }
    }
}

@Composable
private fun ActionButton(text: String, onClick: () -> Unit, enabled: Boolean = true, filled: Boolean = false) {
    if (filled) Button(onClick, Modifier.fillMaxWidth(), enabled) { Text(text) }
    else OutlinedButton(onClick, Modifier.fillMaxWidth(), enabled) { Text(text) }
}

@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, number: Boolean = false, modifier: Modifier = Modifier.fillMaxWidth()) {
    OutlinedTextField(
        value, onChange, modifier, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text)
    )
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

@Composable
private fun ErrorText(message: String?) {
    message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

private fun areaLabel(area: BodyArea) = area.name.lowercase(Locale.ROOT).replace('_', ' ').replaceFirstChar { it.uppercase() }

private fun day(isoInstant: String) = isoInstant.take(10)

private fun signedLength(cm: Double, units: UnitSystem): String {
    val value = UnitConversions.displayLength(cm, units)
    return (if (value > 0) "+" else "") + "%.1f %s".format(Locale.US, value, UnitFormatters.lengthUnit(units))
}

// ---- Onboarding ----

@Composable
fun startingWeightLabel(units: UnitSystem) {
    Text("Starting weight (${UnitFormatters.weightUnit(units)})")
}

@Composable
fun OnboardingUnitSystemPicker(units: UnitSystem, onChange: (UnitSystem) -> Unit) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        UnitSystem.entries.forEachIndexed { index, option ->
            SegmentedButton(
                selected = units == option,
                onClick = { onChange(option) },
                shape = SegmentedButtonDefaults.itemShape(index, UnitSystem.entries.size)
            ) { Text(if (option == UnitSystem.IMPERIAL) "US customary" else "Metric") }
        }
    }
}

@Composable
fun OnboardingScreen(
    action: ActionState,
    unitSystem: UnitSystem,
    onCreateProfile: (String, Double, Double) -> Unit,
    onRecoverExistingProfile: (String) -> Unit,
    onSendSetupFeedback: () -> Unit,
) {
    val viewModel = sharedViewModel()
    var units by rememberSaveable { mutableStateOf(unitSystem) }
    var name by rememberSaveable { mutableStateOf("") }
    var heightCm by rememberSaveable { mutableStateOf("") }
    var feet by rememberSaveable { mutableStateOf("") }
    var inches by rememberSaveable { mutableStateOf("") }
    var weight by rememberSaveable { mutableStateOf("") }
    var deviceId by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Welcome to MelroTor", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text("Create a private profile. Measurements stay on this device and are encrypted.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(name, { name = it.take(80); error = null }, Modifier.fillMaxWidth(), label = S.displayNameLabel, singleLine = true)
        OnboardingUnitSystemPicker(units) { units = it; error = null; viewModel.setUnits(it.storedValue) }
        if (units == UnitSystem.IMPERIAL) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(feet, { feet = it; error = null }, Modifier.weight(1f), label = S.heightFeetLabel, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(inches, { inches = it; error = null }, Modifier.weight(1f), label = S.heightInchesLabel, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            }
        } else {
            OutlinedTextField(heightCm, { heightCm = it; error = null }, Modifier.fillMaxWidth(), label = S.heightCentimetersLabel, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        }
        OutlinedTextField(weight, { weight = it; error = null }, Modifier.fillMaxWidth(), label = { startingWeightLabel(units) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        ErrorText(error ?: action.message)
        ActionButton("Create profile", {
            val parsedHeight = if (units == UnitSystem.IMPERIAL) {
                feet.trim().toIntOrNull()?.let { f -> inches.trim().ifEmpty { "0" }.toDoubleOrNull()?.let { UnitConversions.feetAndInchesToCentimeters(f, it) } }
            } else heightCm.trim().toDoubleOrNull()
            val parsedWeight = weight.trim().toDoubleOrNull()?.let { UnitConversions.canonicalWeight(it, units) }
            // Unparseable input is checked as NaN, which the baseline rules report as out of range.
            val errors = ProfileRules.validateBaseline(name, parsedHeight ?: Double.NaN, parsedWeight ?: Double.NaN)
            if (errors.isEmpty()) onCreateProfile(name.trim(), parsedHeight!!, parsedWeight!!) else error = errors.joinToString(" ")
        }, enabled = !action.working, filled = true)

        Text("Already use MelroTor on another device?", fontWeight = FontWeight.Medium)
        OutlinedTextField(deviceId, { deviceId = it }, Modifier.fillMaxWidth(), label = S.authorizedDeviceIdLabel, singleLine = true)
        OutlinedButton({ onRecoverExistingProfile(deviceId.trim()) }, Modifier.fillMaxWidth(), enabled = deviceId.isNotBlank() && !action.working,
            content = S.recoverProfileButtonContent)
        TextButton(onSendSetupFeedback, Modifier.fillMaxWidth(), content = S.sendFeedbackButtonContent)
    }
}

// ---- Profile ----

@Composable
fun ProfileScreen(
    profile: Profile?,
    measurements: List<Measurement>,
    scans: List<ScanRecord>,
    personalCalibration: PersonalCalibrationRecord?,
    unitSystem: UnitSystem,
    hideProgressNumbers: Boolean,
    onEditProfile: () -> Unit,
    onOpenScanHistory: () -> Unit,
    calibrationStateKnown: Boolean,
    onOpenCalibration: () -> Unit,
    onStartScan: () -> Unit,
) {
    val completed = ScanHistoryRules.completed(scans)
    val stage = PersonalCalibrationGuidance.gettingStartedStage(calibrationStateKnown, personalCalibration != null, completed.isNotEmpty())
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item(content = S.characterSheetHeader)
        item {
            if (profile == null) {
                Text("Choose a profile from the menu above.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                SectionCard(profile.displayName, Icons.Outlined.Person) {
                    val change = profile.currentWeightKg - profile.startingWeightKg
                    Text("Height: ${UnitFormatters.height(profile.heightCm, unitSystem)}")
                    Text("Starting weight: ${sensitiveProgressValue(UnitFormatters.weight(profile.startingWeightKg, unitSystem), hideProgressNumbers)}")
                    Text("Current weight: ${sensitiveProgressValue(UnitFormatters.weight(profile.currentWeightKg, unitSystem), hideProgressNumbers)}")
                    Text("Change: ${sensitiveProgressValue((if (change > 0) "+" else "") + UnitFormatters.weight(change, unitSystem), hideProgressNumbers)}")
                    profile.waistAtBaselineCm?.let { Text("Waist at navel: ${sensitiveProgressValue(UnitFormatters.length(it, unitSystem), hideProgressNumbers)}") }
                    Text("Baseline: ${day(profile.baselineCreatedAt)} · ${completed.size} completed scans · ${measurements.size} measurements")
                    OutlinedButton(onEditProfile, Modifier.fillMaxWidth(), content = S.editProfileButtonContent)
                }
            }
        }
        item {
            when (stage) {
                GettingStartedStage.NEEDS_CALIBRATION -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(PersonalCalibrationGuidance.CALIBRATION_EXPLANATION)
                    Button(onOpenCalibration, Modifier.fillMaxWidth(), content = S.startCalibrationButtonContent)
                }
                GettingStartedStage.READY_FOR_FIRST_SCAN -> Button(onStartScan, Modifier.fillMaxWidth(), content = S.firstScanButtonContent)
                GettingStartedStage.COMPLETE -> ActionButton("New scan", onStartScan, enabled = profile != null, filled = true)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                personalCalibration?.let { PersonalCalibrationStatusCard(it, unitSystem, hideNumbers = hideProgressNumbers) }
                ActionButton(if (personalCalibration == null) "Personal calibration" else "Recalibrate", onOpenCalibration, enabled = profile != null)
                ActionButton("Scan history (${completed.size})", onOpenScanHistory, enabled = profile != null)
            }
        }
        item(content = S.howMelroTorWorksCard)
    }
}

// ---- Body ----

@Composable
fun BodyProfileScreen(
    profile: Profile?,
    measurements: List<Measurement>,
    scans: List<ScanRecord>,
    personalCalibration: PersonalCalibrationRecord?,
    unitSystem: UnitSystem,
    hideProgressNumbers: Boolean,
    onAddMeasurement: (BodyArea, Double) -> Unit,
    onUpdateMeasurement: (Measurement, Double, String) -> Unit,
    onDeleteMeasurement: (Measurement) -> Unit,
    onDeletePhoto: (VaultPhoto) -> Unit,
    onSaveBodyNote: (String) -> Unit,
    onOpenProgress: () -> Unit,
) {
    if (profile == null) return
    val viewModel = sharedViewModel()
    val allPhotos by viewModel.photos.collectAsStateWithLifecycle()
    val photos = allPhotos.filter { it.profileId == profile.id }.sortedByDescending { it.createdAt }
    val latest = ScanHistoryRules.completed(scans).firstOrNull()
    var preview by remember(latest?.id) { mutableStateOf<ScanVisionPreview?>(null) }
    LaunchedEffect(latest?.id) { if (latest != null) preview = viewModel.loadBaselineVisionPreview(latest) }
    val composition = remember(profile, measurements, scans, personalCalibration) {
        BodyCompositionAdapter.calculate(profile, measurements, scans, Instant.now(), personalCalibration)
    }
    var area by rememberSaveable { mutableStateOf(BodyArea.WAIST) }
    var areaMenu by remember { mutableStateOf(false) }
    var newValue by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var correcting by remember { mutableStateOf<Measurement?>(null) }

    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (latest == null) {
                    SectionCard("FRONT SCAN", Icons.Outlined.Person, S.noFrontScanText)
                } else {
                    VisionPreviewCard(preview, preview == null, "Front scan · ${day(latest.createdAt)}")
                }
                OutlinedButton(onOpenProgress, Modifier.fillMaxWidth(), content = S.openComparisonButtonContent)
            }
        }
        item {
            if (hideProgressNumbers) SectionCard("BODY COMPOSITION", Icons.Outlined.Lock, S.progressNumbersHiddenText)
            else BodyCompositionPanel(composition)
        }
        item {
            SectionCard("MEASUREMENTS", Icons.Outlined.Edit) {
                Box {
                    OutlinedButton({ areaMenu = true }, Modifier.fillMaxWidth()) { Text("Body area: ${areaLabel(area)}") }
                    DropdownMenu(areaMenu, { areaMenu = false }) {
                        BodyArea.entries.forEach { option ->
                            DropdownMenuItem(text = { Text(areaLabel(option)) }, onClick = { area = option; areaMenu = false })
                        }
                    }
                }
                Field(newValue, { newValue = it; error = null }, "Value (${UnitFormatters.lengthUnit(unitSystem)})", number = true)
                ErrorText(error)
                ActionButton("Add measurement", {
                    val cm = newValue.trim().toDoubleOrNull()?.let { UnitConversions.canonicalLength(it, unitSystem) }
                    if (cm == null) error = "Enter a valid value." else { onAddMeasurement(area, cm); newValue = "" }
                })
                measurements.sortedByDescending { it.capturedAt }.forEach { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(areaLabel(m.bodyArea), fontWeight = FontWeight.Medium)
                            Text(
                                "${sensitiveProgressValue(UnitFormatters.length(m.valueCm, unitSystem), hideProgressNumbers)} · ${day(m.capturedAt)}" +
                                    (m.correctionReason?.let { " · corrected: $it" } ?: ""),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        IconButton({ correcting = m }) { Icon(Icons.Outlined.Edit, "Correct ${areaLabel(m.bodyArea)}") }
                        IconButton({ onDeleteMeasurement(m) }) { Icon(Icons.Outlined.Delete, "Delete ${areaLabel(m.bodyArea)}") }
                    }
                }
            }
        }
        item {
            SectionCard("PHOTOS", Icons.Outlined.Lock) {
                if (photos.isEmpty()) Text("No saved photos for ${profile.displayName}.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                photos.forEach { photo ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${photo.angle.label} · ${day(photo.createdAt)}", Modifier.weight(1f))
                        IconButton({ onDeletePhoto(photo) }) { Icon(Icons.Outlined.Delete, "Delete ${photo.angle.label} photo") }
                    }
                }
            }
        }
        item {
            SectionCard("BODY NOTE", Icons.Outlined.Edit) {
                Field(note, { note = it }, "How do you feel today?")
                ActionButton("Save note", { onSaveBodyNote(note.trim()); note = "" }, enabled = note.isNotBlank())
            }
        }
    }

    correcting?.let { m ->
        var value by remember(m.id) { mutableStateOf(if (hideProgressNumbers) "" else UnitFormatters.lengthValue(m.valueCm, unitSystem)) }
        var reason by remember(m.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { correcting = null },
            title = { Text("Correct ${areaLabel(m.bodyArea)}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field(value, { value = it }, "Corrected value (${UnitFormatters.lengthUnit(unitSystem)})", number = true)
                    OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = S.reasonLabel)
                }
            },
            confirmButton = {
                TextButton({
                    value.trim().toDoubleOrNull()?.let { onUpdateMeasurement(m, UnitConversions.canonicalLength(it, unitSystem), reason.trim()) }
                    correcting = null
                }, enabled = value.trim().toDoubleOrNull() != null && reason.isNotBlank(), content = S.recordCorrectionButtonContent)
            },
            dismissButton = { TextButton({ correcting = null }, content = S.correctionCancelButtonContent) }
        )
    }
}

// ---- Progress ----

@Composable
fun ProgressScreen(
    profile: Profile?,
    measurements: List<Measurement>,
    scans: List<ScanRecord>,
    photos: List<VaultPhoto>,
    timeline: List<TimelineEvent>,
    personalCalibration: PersonalCalibrationRecord?,
    unitSystem: UnitSystem,
    hideProgressNumbers: Boolean,
    onImportProgressPhoto: (Uri) -> Unit,
    onExportComparison: (ScanVisionPreview) -> Unit,
    onOpenScanHistory: () -> Unit,
) {
    val eligible = profile?.let { ProgressStudioComparison.eligibleScans(it.id, scans) }.orEmpty()
    var mode by rememberSaveable { mutableStateOf(ProgressStudioMode.SCAN_COMPARISON) }
    // 0 = previous → latest, 1 = first → latest, 2 = every consecutive pair.
    var pairing by rememberSaveable { mutableStateOf(0) }
    var angle by rememberSaveable { mutableStateOf(ScanAngle.FRONT) }
    var showOverlay by rememberSaveable { mutableStateOf(true) }
    var opacity by rememberSaveable { mutableFloatStateOf(0.7f) }
    val pairs = when {
        eligible.size < 2 -> emptyList()
        pairing == 0 -> listOf(ProgressScanPair(eligible[eligible.lastIndex - 1], eligible.last()))
        pairing == 1 -> listOf(ProgressScanPair(eligible.first(), eligible.last()))
        else -> eligible.zipWithNext { from, to -> ProgressScanPair(from, to) }.reversed()
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(onImportProgressPhoto) }

    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item(content = S.progressStudioHeader)
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(mode == ProgressStudioMode.SCAN_COMPARISON, { mode = ProgressStudioMode.SCAN_COMPARISON }, S.scanComparisonLabel)
                    FilterChip(mode == ProgressStudioMode.OVERLAY_COMPARISON, { mode = ProgressStudioMode.OVERLAY_COMPARISON }, S.overlayComparisonLabel)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(pairing == 0, { pairing = 0 }, S.previousToLatestLabel)
                    FilterChip(pairing == 1, { pairing = 1 }, S.firstToLatestLabel)
                    FilterChip(pairing == 2, { pairing = 2 }, S.allLabel)
                }
                if (mode == ProgressStudioMode.OVERLAY_COMPARISON) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ScanAngle.entries.forEach { option ->
                            FilterChip(angle == option, { angle = option }, { Text(option.label) })
                        }
                    }
                    ToggleRow("Show outline", showOverlay) { showOverlay = it }
                    Slider(opacity, { opacity = it }, enabled = showOverlay)
                }
                ActionButton("Import progress photo", { picker.launch("image/*") }, enabled = profile != null)
            }
        }
        // Imported progress photos are stored as single-view CAPTURED records.
        photos.filter { p -> scans.any { it.id == p.scanId && it.status == ScanStatus.CAPTURED } }.maxByOrNull { it.createdAt }
            ?.let { photo -> item(key = "photo-${photo.id}") { ProgressPhotoCard(photo) } }
        if (pairs.isEmpty()) {
            item {
                Text(
                    "Complete at least two four-view scans to compare progress (${eligible.size} of 2 so far).",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        pairs.forEach { pair ->
            item(key = "${pair.from.id}>${pair.to.id}") {
                ProgressPairCard(pair, mode, angle, showOverlay, opacity, measurements, personalCalibration, unitSystem, hideProgressNumbers, onExportComparison)
            }
        }
        item { OutlinedButton(onOpenScanHistory, Modifier.fillMaxWidth(), content = S.openScanHistoryButtonContent) }
        item(content = S.historyTitle)
        item {
            Column {
                if (timeline.isEmpty()) Text("No events yet for ${profile?.displayName ?: "this profile"}.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                timeline.sortedByDescending { it.occurredAt }.forEach { event ->
                    ListItem(
                        headlineContent = { Text(event.title) },
                        supportingContent = { Text("${day(event.occurredAt)} · ${sensitiveProgressValue(event.detail, hideProgressNumbers)}") },
                        leadingContent = S.historyIcon
                    )
                }
            }
        }
    }
}

@Composable
private fun ProgressPairCard(
    pair: ProgressScanPair,
    mode: ProgressStudioMode,
    angle: ScanAngle,
    showOverlay: Boolean,
    opacity: Float,
    measurements: List<Measurement>,
    personalCalibration: PersonalCalibrationRecord?,
    unitSystem: UnitSystem,
    hideNumbers: Boolean,
    onExportComparison: (ScanVisionPreview) -> Unit,
) {
    val viewModel = sharedViewModel()
    val snapshot = remember(pair, measurements, personalCalibration) { ProgressStudioComparison.compare(pair, measurements, personalCalibration) }
    var preview by remember(pair, mode, angle) { mutableStateOf<ScanVisionPreview?>(null) }
    LaunchedEffect(pair, mode, angle) {
        preview = if (mode == ProgressStudioMode.SCAN_COMPARISON) viewModel.loadProgressVisionComparison(pair.from, pair.to)
        else viewModel.loadProgressOverlay(pair.to, pair.from, angle)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionCard("${day(pair.from.createdAt)} → ${day(pair.to.createdAt)}", Icons.Outlined.Edit) {
            Text("${snapshot.elapsedDays} days apart", color = MaterialTheme.colorScheme.onSurfaceVariant)
            val changes = snapshot.measurements.filter { it.deltaCm != null }
            if (changes.isEmpty()) Text("No measurement is shared by both scans.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            changes.forEach { delta ->
                Row {
                    Text(areaLabel(delta.bodyArea), Modifier.weight(1f))
                    Text(sensitiveProgressValue(signedLength(delta.deltaCm!!, unitSystem), hideNumbers))
                }
            }
        }
        if (mode == ProgressStudioMode.SCAN_COMPARISON) {
            VisionPreviewCard(preview, preview == null, "Front comparison", showComparison = true)
        } else {
            OverlayComparisonCard(preview, preview == null, "${angle.label} overlay", pair.to.id, pair.from.id, angle, showOverlay, opacity)
        }
        ActionButton("Export comparison", { preview?.let(onExportComparison) }, enabled = preview?.available == true)
    }
}

@Composable
private fun ProgressPhotoCard(photo: VaultPhoto) {
    val viewModel = sharedViewModel()
    var bitmap by remember(photo.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(photo.id) { bitmap = decodeOrientedScanBitmap(runCatching { viewModel.readPhoto(photo) }.getOrNull()) }
    SectionCard("Progress photo · ${day(photo.createdAt)}", Icons.Outlined.Person) {
        bitmap?.let { Image(it, "Imported progress photo", Modifier.fillMaxWidth().heightIn(max = 360.dp), contentScale = ContentScale.Fit) }
    }
}

// ---- Privacy ----

@Composable
fun PrivacyScreen(
    settings: AppSettings,
    biometricCapability: String,
    onSetHideProgressNumbers: (Boolean) -> Unit,
    onSetOpenSavedScansInOutline: (Boolean) -> Unit,
    onExportBackup: () -> Unit,
    onLockNow: () -> Unit,
    onDeleteAllData: () -> Unit,
    onResetFirstScanPrivacy: () -> Unit,
) {
    val viewModel = sharedViewModel()
    val app = LocalContext.current.applicationContext as MelroTorApplication
    val lock by app.container.appLock.state.collectAsStateWithLifecycle()
    var lockDialog by remember { mutableStateOf<AppLockDialog?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showLogs by remember { mutableStateOf(false) }

    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item(content = S.privacyHeader)
        item {
            SectionCard("PRIVACY", Icons.Outlined.Lock) {
                ToggleRow("Hide progress numbers", settings.hideProgressNumbers, onSetHideProgressNumbers)
                ToggleRow("Open saved scans in outline", settings.openSavedScansInOutline, onSetOpenSavedScansInOutline)
                ToggleRow("Secure screen (block screenshots)", settings.secureScreen) { viewModel.setSecureScreen(it) }
                Text("Units", fontWeight = FontWeight.Medium)
                OnboardingUnitSystemPicker(settings.unitSystem) { viewModel.setUnits(it.storedValue) }
            }
        }
        item {
            SectionCard("APP LOCK", Icons.Outlined.Lock) {
                Text(if (lock.enabled) "PIN lock is on (${lock.timeout.label.lowercase(Locale.ROOT)})." else "PIN lock is off.")
                Text("Device authentication: $biometricCapability", color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (lock.enabled) {
                    ActionButton("Lock now", onLockNow, filled = true)
                    ActionButton("Lock options", { lockDialog = AppLockDialog.OPTIONS })
                    ActionButton("Change PIN", { lockDialog = AppLockDialog.CHANGE_PIN })
                    ActionButton("Turn off App Lock", { lockDialog = AppLockDialog.DISABLE })
                } else {
                    ActionButton("Set up PIN lock", { lockDialog = AppLockDialog.SET_UP })
                }
            }
        }
        item {
            SectionCard("BACKUP & DATA", Icons.Outlined.Lock) {
                Text("Backup: ${settings.lastBackupState}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Sync: ${settings.lastSyncState}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedButton(onExportBackup, Modifier.fillMaxWidth(), content = S.backUpNowButtonContent)
                ActionButton("Show the first-scan notice again", onResetFirstScanPrivacy, enabled = settings.firstScanPrivacyAcknowledged)
                OutlinedButton({ confirmDelete = true }, Modifier.fillMaxWidth(), content = S.deleteAccountButtonContent)
            }
        }
        item {
            Column {
                ActionButton(if (showLogs) "Hide recent logs" else "Show recent logs", { showLogs = !showLogs })
                if (showLogs) viewModel.recentLogs().forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        item(content = S.versionLabel)
    }

    lockDialog?.let { mode -> AppLockSettingsDialog(mode, app.container.appLock, { lockDialog = null }) { lockDialog = null; viewModel.showMessage(it) } }

    if (confirmDelete) {
        var typed by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = S.deleteProfileTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("This deletes this profile's scans, photos and measurements on this device and its account on the server. Type DELETE to confirm.")
                    OutlinedTextField(typed, { typed = it }, Modifier.fillMaxWidth(), label = S.deleteLabel, singleLine = true)
                }
            },
            confirmButton = {
                TextButton({ confirmDelete = false; onDeleteAllData() }, enabled = typed == "DELETE", content = S.authenticateAndDeleteButtonContent)
            },
            dismissButton = { TextButton({ confirmDelete = false }, content = S.deleteCancelButtonContent) }
        )
    }
}
