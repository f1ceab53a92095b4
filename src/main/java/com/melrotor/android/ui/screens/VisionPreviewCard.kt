/*
 * Renders scan photos and body outlines in Compose cards, and picks which PNG byte arrays from a
 * ScanVisionPreview may be drawn. Each selector function checks that the preview's scan ids and
 * angle match what was asked for. On a mismatch it returns null or an empty list, so a card draws
 * no image and falls back to a caption. The cards decode bytes with BitmapFactory inside remember,
 * keyed on the byte array itself. Arrays compare by identity, so an equal but new array decodes
 * again.
 */
package com.melrotor.android.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Compare
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.vision.ScanVisionPreview

/**
 * Draws the photo of one scan with the aligned outline of another scan stacked over it. The
 * spinner takes priority over the image, and a caption is always shown below.
 */
@Composable
fun OverlayComparisonCard(
    preview: ScanVisionPreview?,
    loading: Boolean,
    title: String,
    photoScanId: String?,
    outlineScanId: String?,
    angle: ScanAngle,
    showOverlay: Boolean,
    opacity: Float
) {
    // Both ids must be present to ask for layers. If either is null, nothing is drawn and the
    // caption becomes the prompt or preview.message.
    val layers = if (photoScanId != null && outlineScanId != null) {
        selectOverlayDisplayLayers(preview, photoScanId, outlineScanId, angle, showOverlay, opacity)
    } else {
        null
    }
    // decodeByteArray yields null for bytes it cannot decode. photoBitmap is then null and the
    // whole image box is skipped, even when layers exist.
    val photoBitmap = remember(layers?.photoBytes) {
        layers?.photoBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    val outlineBitmap = remember(layers?.outlineBytes) {
        layers?.outlineBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Outlined.Compare, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (loading) {
                Box(Modifier.fillMaxWidth().heightIn(min = 300.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (photoBitmap != null) {
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 300.dp, max = 640.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        photoBitmap, contentDescription = "Selected ${angle.label.lowercase()} scan photo",
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit
                    )
                    // The outline is drawn after the photo, so it sits on top. Both use
                    // fillMaxSize with Fit in the same box, so images of equal size get the same
                    // scale and placement. Alpha comes from the already clamped layer opacity,
                    // with a local clamp as the fallback.
                    outlineBitmap?.let { outline ->
                        Image(
                            outline, contentDescription = "Selected ${angle.label.lowercase()} outline overlay",
                            modifier = Modifier.fillMaxSize().graphicsLayer(
                                alpha = layers?.outlineOpacity ?: opacity.coerceIn(0f, 1f)
                            ),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }
            // Caption precedence: no preview gives the choose prompt. Missing layers (mismatched
            // ids or angle, or no current photo) give the preview's own message. A hidden overlay
            // gives a fixed note.
            Text(
                when {
                    preview == null -> "Choose a completed photo and outline date."
                    layers == null -> preview.message
                    !showOverlay -> "Overlay hidden. The selected photo is unchanged."
                    outlineBitmap == null -> preview.message
                    else -> preview.message
                },
                color = if (!loading && preview != null && preview.alignedOutlinePng == null) {
                    // Error colour whenever a loaded preview lacks an aligned outline, including
                    // when the overlay is hidden and the note above is shown.
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        }
    }
}

/**
 * A small lock icon and label in one row. The caller's modifier goes to the Row, not the icon or
 * text.
 */
@Composable
fun PrivateAndEncryptedLabel(modifier: Modifier = Modifier) {
    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Outlined.Lock,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(5.dp))
        Text(
            "Private & encrypted",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * remember runs before the early return, so a failed decode is cached as null. Later
 * recompositions with the same array then return at once without drawing.
 */
@Composable
private fun SameRecordVisionImage(image: ScanBoundVisionImage) {
    val bitmap = remember(image.bytes) {
        BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size)?.asImageBitmap()
    } ?: return
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 260.dp, max = 560.dp)
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(14.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        Image(
            bitmap,
            contentDescription = "${image.role.label} with its own ${image.angle.label.lowercase()} outline",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Front-angle card for a single scan. When showComparison is set and a comparison list exists, it
 * replaces the single image; otherwise the selected single image is shown.
 */
@Composable
fun VisionPreviewCard(
    preview: ScanVisionPreview?,
    loading: Boolean,
    title: String,
    showComparison: Boolean = false
) {
    // Only a front-angle preview that belongs to a current scan is shown.
    val frontPreview = preview?.takeIf {
        it.currentScanId != null && it.angle == ScanAngle.FRONT
    }
    // Both selectors receive the already filtered frontPreview, so their own angle and scan-id
    // checks repeat the filter. A null frontPreview yields null here and an empty list below.
    val image = selectVisionPreviewImage(frontPreview)
    val comparisonImages = if (showComparison) {
        selectProgressComparisonImages(frontPreview, ScanAngle.FRONT)
    } else {
        emptyList()
    }
    val bitmap = remember(image?.bytes) {
        image?.let { BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size)?.asImageBitmap() }
    }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Outlined.Compare, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            PrivateAndEncryptedLabel()
            // Order: spinner while loading, then the comparison list, then the single bitmap. If
            // all are absent, only the captions show.
            if (loading) {
                Box(Modifier.fillMaxWidth().heightIn(min = 300.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (comparisonImages.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    comparisonImages.forEach { comparison ->
                        Text(
                            comparison.role.label,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge
                        )
                        // Each image is decoded and cached separately inside
                        // SameRecordVisionImage. An image that fails to decode leaves its role
                        // label with nothing under it.
                        SameRecordVisionImage(comparison)
                    }
                }
            } else if (bitmap != null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 300.dp, max = 640.dp)
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant,
                            RoundedCornerShape(14.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        bitmap,
                        contentDescription = "Front body progress comparison",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            // With no front preview, the caption tells apart no preview at all from one that
            // existed but was dropped by the front-angle and current-scan filter.
            Text(
                frontPreview?.message
                    ?: if (preview == null) {
                        "Preparing the body outline from the saved front photo."
                    } else {
                        "A stale or mismatched view was withheld."
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Shown only when the starting image was added too, since the current image alone
            // gives a list of one.
            if (comparisonImages.size > 1) {
                Text(
                    "Each green outline comes from the same front photo and scan record shown beneath it.",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Pure selection of the overlay inputs. Returns null when the ids or angle differ or the current
 * photo is missing. The outline is null when the overlay is hidden or no aligned outline exists.
 * Opacity is clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
 */
fun selectOverlayDisplayLayers(
    preview: ScanVisionPreview?,
    photoScanId: String,
    outlineScanId: String,
    requestedAngle: ScanAngle,
    showOverlay: Boolean,
    opacity: Float
): OverlayDisplayLayers? {
    // The preview must belong to both requested scans and the requested angle.
    if (preview == null ||
        preview.currentScanId != photoScanId ||
        preview.previousScanId != outlineScanId ||
        preview.angle != requestedAngle
    ) {
        return null
    }
    val photoBytes = preview.currentImagePng ?: return null
    val outlineBytes = preview.alignedOutlinePng?.takeIf { showOverlay }
    return OverlayDisplayLayers(photoBytes, outlineBytes, opacity.coerceIn(0f, 1f))
}

/**
 * Builds the ordered images for a progress comparison, each bound to its own scan id. The list is
 * empty unless the angle matches and both the current id and current outline-over-original bytes
 * exist.
 */
fun selectProgressComparisonImages(
    preview: ScanVisionPreview?,
    requestedAngle: ScanAngle
): List<ScanBoundVisionImage> {
    if (preview == null || preview.angle != requestedAngle) {
        return emptyList()
    }
    val currentScanId = preview.currentScanId ?: return emptyList()
    val currentBytes = preview.outlineOverOriginalPng ?: return emptyList()
    val images = ArrayList<ScanBoundVisionImage>()
    val previousScanId = preview.previousScanId
    val previousBytes = preview.previousOutlineOverOriginalPng
    // The starting image needs both its id and its bytes. For example, a previous id with null
    // bytes gives a list holding only the CURRENT entry.
    if (previousScanId != null && previousBytes != null) {
        images.add(
            ScanBoundVisionImage(previousScanId, requestedAngle, previousBytes, ProgressComparisonRole.STARTING)
        )
    }
    // The current entry always comes last, after any starting entry, so the cards list oldest
    // first.
    images.add(ScanBoundVisionImage(currentScanId, requestedAngle, currentBytes, ProgressComparisonRole.CURRENT))
    return images
}

/**
 * Front-angle only, and it requires a current scan id. The result is null if neither image variant
 * is present.
 */
fun selectVisionPreviewImage(preview: ScanVisionPreview?): SelectedVisionPreviewImage? {
    if (preview == null || preview.currentScanId == null || preview.angle != ScanAngle.FRONT) {
        return null
    }
    // Prefer the current photo with its own outline, else the outline alone.
    preview.outlineOverOriginalPng?.let {
        return SelectedVisionPreviewImage(it, VisionPreviewLayer.CURRENT_IMAGE_WITH_OWN_OUTLINE)
    }
    // The outline-only fallback is used only when there is no composite image. It is null when
    // currentOutlinePng is also absent.
    return preview.currentOutlinePng?.let {
        SelectedVisionPreviewImage(it, VisionPreviewLayer.OUTLINE_ONLY)
    }
}
