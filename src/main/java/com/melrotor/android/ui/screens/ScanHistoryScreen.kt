/*
 * Shows saved body scans in two states: a list of completed scans, and a detail view for one scan
 * with its vision preview, original photos, optional saved outline and measurements. A null
 * `selectedScan` means the list is shown; tapping a card sets it, and the back button clears it.
 * Three `LaunchedEffect`s load data through the suspend callbacks: the vision preview, the
 * selected photo's bytes and the outline bytes. Each one clears its state first, then writes its
 * result only if the same selection is still current, so a slow older request cannot overwrite a
 * newer one. `decodeOrientedScanBitmap` turns photo bytes into an upright bitmap, and
 * `formatScanDate` turns the stored timestamps into display text.
 */
package com.melrotor.android.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanHistoryRules
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.UnitFormatters
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.scan.calibration.PersonalCalibrationRecord
import com.melrotor.android.vision.ScanVisionPreview
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun ScanHistoryScreen(
    profile: Profile?,
    scans: List<ScanRecord>,
    photos: List<VaultPhoto>,
    measurements: List<Measurement>,
    record: PersonalCalibrationRecord?,
    system: UnitSystem,
    openInOutlineByDefault: Boolean,
    readPhoto: suspend (VaultPhoto) -> ByteArray,
    readOutline: suspend (ScanRecord, ScanAngle) -> ByteArray?,
    loadVision: suspend (ScanRecord) -> ScanVisionPreview,
    onWeightChange: (String, Double, UnitSystem) -> Unit = { _, _, _ -> },
    onTextChange: (String) -> Unit = {},
    onRetake: () -> Unit,
) {
    // With no profile nothing is composed and none of the effects below start.
    if (profile == null) return
    // Recomputed only when a different `scans` list is passed in, not on every recomposition.
    val completedScans = remember(scans) { ScanHistoryRules.completed(scans) }
    var selectedScan by remember { mutableStateOf<ScanRecord?>(null) }
    var selectedPhoto by remember { mutableStateOf<VaultPhoto?>(null) }
    // Photo bytes are stored together with the id of the photo they belong to, so the decode step
    // can ignore bytes left over from an earlier selection.
    var imageBytes by remember { mutableStateOf<ByteArray?>(null) }
    var imageBytesPhotoId by remember { mutableStateOf<String?>(null) }
    var imageLoading by remember { mutableStateOf(false) }
    var imageError by remember { mutableStateOf<String?>(null) }
    var outlineBytes by remember { mutableStateOf<ByteArray?>(null) }
    // Holds the "scanId:photoId:ANGLE" key of the request that produced `outlineBytes`; rendering
    // shows those bytes only when this key matches the current selection.
    var outlineKey by remember { mutableStateOf<String?>(null) }
    var outlineLoading by remember { mutableStateOf(false) }
    // Kept across configuration changes, and reset to the default from
    // `initialSavedScanDisplayMode` whenever `openInOutlineByDefault` changes.
    var displayMode by rememberSaveable(openInOutlineByDefault) { mutableStateOf(initialSavedScanDisplayMode(openInOutlineByDefault)) }
    var visionPreview by remember { mutableStateOf<ScanVisionPreview?>(null) }
    var visionLoading by remember { mutableStateOf(false) }

    // Keyed on the scan id and the photo count, so the preview is loaded again when photos are
    // added to or removed from the vault while a scan is open.
    LaunchedEffect(selectedScan?.id, photos.size) {
        val scan = selectedScan
        // Clearing first means the previous scan's preview is never shown while the new one loads;
        // with no scan selected, the effect stops after this reset.
        visionPreview = null
        visionLoading = false
        if (scan == null) return@LaunchedEffect
        visionLoading = true
        val preview = try {
            loadVision(scan)
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            // Any other failure becomes an unavailable FRONT preview for this scan id, so it still
            // passes the guard below and the card shows the message.
            ScanVisionPreview.unavailable(
                "Visual progress could not be prepared. The original photos remain available.",
                scanId = scan.id,
                angle = ScanAngle.FRONT,
            )
        }
        // Guard against a late result from the previous scan after a quick selection change.
        if (selectedScan?.id == scan.id &&
            preview.currentScanId == scan.id &&
            preview.angle == ScanAngle.FRONT
        ) {
            visionPreview = preview
        }
        // Loading ends whether or not the result was accepted by the guard.
        visionLoading = false
    }
    // Keyed on the whole `selectedPhoto` value; each run discards the old bytes and error before
    // reading, so a new selection never shows the previous image.
    LaunchedEffect(selectedPhoto) {
        imageBytes = null
        imageBytesPhotoId = null
        imageError = null
        // Clearing the selection leaves `imageLoading` unchanged; it is only set true after this
        // point.
        val source = selectedPhoto ?: return@LaunchedEffect
        imageLoading = true
        // Each write below is gated on the selected photo id still matching `source`, so only the
        // request for the photo still on screen stores bytes, sets the error or ends loading.
        runCatching { readPhoto(source) }
            .onSuccess {
                if (selectedPhoto?.id == source.id) {
                    imageBytes = it
                    imageBytesPhotoId = source.id
                }
            }
            .onFailure { if (selectedPhoto?.id == source.id) imageError = "This saved image could not be opened." }
        if (selectedPhoto?.id == source.id) imageLoading = false
    }
    // Reruns when the scan, the photo or the default-mode flag changes, and each run puts the
    // display mode back to its default.
    LaunchedEffect(
        selectedScan?.id,
        selectedPhoto?.id,
        openInOutlineByDefault,
    ) {
        val scan = selectedScan
        val picked = selectedPhoto
        displayMode = initialSavedScanDisplayMode(openInOutlineByDefault)
        outlineBytes = null
        outlineKey = null
        outlineLoading = false
        // Returns early, with the outline state cleared, unless a scan and a photo are both
        // selected and `savedOutlineMatchesView` accepts the scan, the photo's scan, the captured
        // angles and the photo angle.
        if (scan == null || picked == null || !savedOutlineMatchesView(scan.id, picked.scanId, scan.capturedAngles, picked.angle)) {
            return@LaunchedEffect
        }
        // For scan "s1", photo "p7" and angle FRONT this is "s1:p7:FRONT", built the same way as
        // `currentOutlineKey` in the detail view.
        val requestKey = "${scan.id}:${picked.id}:${picked.angle.name}"
        outlineLoading = true
        // A thrown error and a null result are handled the same way: `bytes` is null and the
        // outline is reported as unavailable.
        val bytes = runCatching { readOutline(scan, picked.angle) }.getOrNull()
        // The result is stored only if scan, photo and angle all still match. Otherwise nothing is
        // written, because the effect for the newer selection has already reset the outline state.
        if (selectedScan?.id == scan.id &&
            selectedPhoto?.id == picked.id &&
            selectedPhoto?.angle == picked.angle
        ) {
            outlineBytes = bytes
            outlineKey = requestKey
            outlineLoading = false
        }
    }
    val scan = selectedScan
    if (scan == null) {
        // List state: back button, header, optional calibration card, then one card per completed
        // scan or an empty-state card.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = onRetake) { renderBackButton() }
                }
            }
            item { renderHeaderText() }
            // The calibration card's tape-comparison and verification callbacks go straight to
            // `onWeightChange` and `onTextChange`.
            if (record != null) item {
                PersonalCalibrationStatusCard(record, system, true, onTapeComparisonSubmitted = onWeightChange, onVerificationMeasurementSelected = onTextChange)
            }
            if (completedScans.isEmpty()) item { renderScanCard() }
            else {
                // Keying items by scan id keeps each card's identity stable when the list changes.
                items(completedScans, key = { it.id }) { completedScan ->
                    ElevatedCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedScan = completedScan },
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Outlined.CameraAlt, contentDescription = null)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(formatScanDate(completedScan.createdAt), fontWeight = FontWeight.SemiBold)
                                // The counts scan the full `photos` and `measurements` lists for
                                // each card. For example, 4 photos and 6 measurements for this
                                // scan read "4 photos • 6 measurements • tap to view".
                                Text(
                                    "${photos.count { it.scanId == completedScan.id }} photos • ${measurements.count { it.scanId == completedScan.id }} measurements • tap to view",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // The weight line appears only when the scan recorded a weight.
                                completedScan.weightKg?.let {
                                    Text(
                                        UnitFormatters.weight(it.toDouble(), system),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            Text("View")
                        }
                    }
                }
            }
        }
        // Returning here keeps the detail layout below from being composed while the list is
        // shown.
        return
    }

    // Sorted by `angleOrder`. For example, photos stored as BACK, FRONT, RIGHT are listed as
    // FRONT, BACK, RIGHT.
    val scanPhotos = photos
        .filter { it.scanId == scan.id }
        .sortedBy { currentPhoto -> angleOrder(currentPhoto.angle) }
    val angleMeasurements = measurements.filter { it.scanId == scan.id }

    val currentPhoto = selectedPhoto
    // `outline` holds photo bytes, not outline bytes, and is non-null only when the stored bytes
    // belong to the photo currently selected.
    val outline = if (imageBytesPhotoId == currentPhoto?.id) imageBytes else null
    // Decoding, and any rotation, runs once for each distinct byte array rather than on every
    // recomposition.
    val photoBitmap = remember(outline) { decodeOrientedScanBitmap(outline) }
    val currentOutlineKey = currentPhoto?.let { "${scan.id}:${it.id}:${it.angle.name}" }
    // Outline bytes from a request for another scan, photo or angle are treated as absent.
    val outlineDisplayBytes = if (outlineKey == currentOutlineKey) outlineBytes else null
    // Stays null when the bytes are absent or `BitmapFactory` cannot decode them, which disables
    // the Outline chip.
    val outlineBitmap = remember(outlineDisplayBytes) {
        outlineDisplayBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The photo is cleared along with the scan, so reopening a scan starts with no photo
        // selected and the photo effect discards its bytes.
        item {
            OutlinedButton(
                onClick = {
                    selectedPhoto = null
                    selectedScan = null
                },
            ) { renderBackButton() }
        }
        item {
            Text(formatScanDate(scan.createdAt), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
            // The denominator is fixed at 4, the number of angles ordered by `angleOrder`.
            Text("${scanPhotos.size}/4 original photos are available on this device.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(scan.weightKg?.let { "Recorded weight: ${UnitFormatters.weight(it.toDouble(), system)}" } ?: "No weight was recorded for this scan.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        item {
            VisionPreviewCard(
                preview = visionPreview,
                loading = visionLoading,
                title = "Visual Progress",
            )
        }
        item {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Original Photos", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    if (scanPhotos.isEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.BrokenImage, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                            Spacer(Modifier.width(8.dp))
                            Text("No saved images were found for this completed scan.")
                        }
                    } else {
                        // The display mode is reset here as well as in the effect, because tapping
                        // the photo that is already selected does not change the effect's keys.
                        scanPhotos.forEach { scanPhoto ->
                            OutlinedButton(
                                onClick = {
                                    displayMode = initialSavedScanDisplayMode(openInOutlineByDefault)
                                    selectedPhoto = scanPhoto
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Icon(Icons.Outlined.CameraAlt, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                Text(scanPhoto.angle.label, Modifier.weight(1f))
                                Text("View")
                            }
                        }
                    }
                }
            }
        }
        // The viewer card is composed only after a photo is tapped.
        val viewedPhoto = selectedPhoto
        if (viewedPhoto != null) {
            item {
                ElevatedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("${viewedPhoto.angle.label} view", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        PrivateAndEncryptedLabel()
                        Text(
                            "Your scan photos and body data are private and protected with encryption. They are not public, shared with other users, or used for advertising.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            FilterChip(
                                selected = displayMode == SavedScanDisplayMode.PHOTO,
                                onClick = { displayMode = SavedScanDisplayMode.PHOTO },
                                label = { renderPhotoLabel() },
                            )
                            // Outline mode can only be chosen once an outline bitmap for the
                            // current selection has been decoded.
                            FilterChip(
                                selected = displayMode == SavedScanDisplayMode.OUTLINE,
                                onClick = { displayMode = SavedScanDisplayMode.OUTLINE },
                                enabled = outlineBitmap != null,
                                label = { renderOutlineLabel() },
                            )
                        }
                        if (displayMode == SavedScanDisplayMode.PHOTO) {
                            // The button appears only in photo mode, and the new mode comes from
                            // `hideSavedScanPhoto()`.
                            TextButton(onClick = { displayMode = hideSavedScanPhoto() }, modifier = Modifier.testTag("saved-scan-hide-photo")) {
                                renderHidePhotoButton()
                            }
                        }
                        // This note shows in both modes whenever the outline has finished loading,
                        // or never started, without a bitmap.
                        if (!outlineLoading && outlineBitmap == null) {
                            Text("Outline unavailable for this scan.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        // The frame is between 280 and 620 dp tall, with a width-to-height ratio
                        // of 0.72 (portrait).
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 280.dp, max = 620.dp)
                                .aspectRatio(0.72f)
                                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // `requireNotNull` throws if `savedScanDisplaySource` picks a source
                            // whose availability flag it was given as false.
                            when (savedScanDisplaySource(displayMode, photoBitmap != null, outlineBitmap != null)) {
                                SavedScanDisplaySource.PHOTO -> Image(
                                    bitmap = requireNotNull(photoBitmap),
                                    contentDescription = "${viewedPhoto.angle.label} scan photo",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Fit,
                                )
                                SavedScanDisplaySource.OUTLINE -> Image(
                                    bitmap = requireNotNull(outlineBitmap),
                                    contentDescription = "${viewedPhoto.angle.label} saved body outline",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Fit,
                                )
                                // Order of checks: a spinner for the mode that is loading, then
                                // the outline message in outline mode, then the photo error. In
                                // photo mode with no error and no loading, the frame stays empty.
                                SavedScanDisplaySource.UNAVAILABLE -> {
                                    if (displayMode == SavedScanDisplayMode.OUTLINE && outlineLoading) {
                                        CircularProgressIndicator()
                                    } else if (displayMode == SavedScanDisplayMode.PHOTO && imageLoading) {
                                        CircularProgressIndicator()
                                    } else if (displayMode == SavedScanDisplayMode.OUTLINE) {
                                        Text("Outline unavailable for this scan.", Modifier.padding(20.dp))
                                    } else if (imageError != null) {
                                        Text(imageError.orEmpty(), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(20.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The measurements card is left out when the scan has no measurements.
        if (angleMeasurements.isNotEmpty()) {
            item {
                ElevatedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Measurements", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        angleMeasurements.forEach { measurement ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                // Turns an enum-style name into a label. For example, "UPPER_ARM"
                                // becomes "upper arm" and then "Upper arm".
                                Text(measurement.bodyArea.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase(Locale.ROOT) }, Modifier.weight(1f))
                                // The stored value is in centimetres and is formatted for the
                                // user's chosen `system`.
                                Text(UnitFormatters.length(measurement.valueCm, system), fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fixed display order used to sort a scan's photos: FRONT 0, LEFT 1, BACK 2, RIGHT 3.
 */
private fun angleOrder(angle: ScanAngle): Int = when (angle) {
    ScanAngle.FRONT -> 0
    ScanAngle.LEFT -> 1
    ScanAngle.BACK -> 2
    ScanAngle.RIGHT -> 3
}

/**
 * Decodes saved photo bytes upright by applying their EXIF orientation. Landscape bytes whose
 * orientation asks for no rotation or mirroring are rotated by 90 degrees; portrait bytes stay unchanged.
 */
internal fun decodeOrientedScanBitmap(bytes: ByteArray?): ImageBitmap? {
    // Returns null when there are no bytes or when `BitmapFactory` cannot decode them.
    val decoded = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return null
    // A missing tag or an EXIF read failure yields 0, which is `ORIENTATION_UNDEFINED` and is
    // treated the same as normal.
    val orientation = bytes.runCatching {
        ExifInterface(bytes.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
    }.getOrDefault(0)
    val matrix = Matrix()
    val transformed = when (orientation) {
        ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_UNDEFINED -> false
        ExifInterface.ORIENTATION_ROTATE_90 -> {
            matrix.setRotate(90f)
            true
        }
        ExifInterface.ORIENTATION_ROTATE_180 -> {
            matrix.setRotate(180f)
            true
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> {
            matrix.setRotate(-90f)
            true
        }
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
            matrix.setScale(-1f, 1f)
            true
        }
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
            // A 180° rotation followed by a horizontal mirror gives a vertical flip.
            matrix.setRotate(180f)
            matrix.postScale(-1f, 1f)
            true
        }
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            // For the transpose and transverse cases, the rotation is applied first and the
            // horizontal mirror after it via `postScale`.
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
            true
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
            true
        }
        else -> false
    }
    // For example, a 4000×3000 image with no orientation transform is rotated to 3000×4000, while
    // a 3000×4000 one is returned as decoded, without copying.
    if (!transformed && decoded.width > decoded.height) matrix.setRotate(90f) else if (!transformed) return decoded.asImageBitmap()
    // The last argument turns on bilinear filtering for the transformed copy.
    val straightened = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    // `createBitmap` may hand back the source bitmap itself, so the original is recycled only when
    // a separate copy was made.
    if (straightened != decoded) decoded.recycle()
    return straightened.asImageBitmap()
}

/**
 * Expects an ISO-8601 instant and shows it in the device time zone as month/day/year with a
 * 12-hour clock.
 */
private fun formatScanDate(value: String): String = runCatching {
    Instant.parse(value)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("M/d/yyyy, h:mm a"))
}.getOrElse {
    // If parsing fails, the first 19 characters are shown with the 'T' separator replaced by a
    // space, which drops any fraction or zone suffix.
    value.take(19).replace('T', ' ')
}
