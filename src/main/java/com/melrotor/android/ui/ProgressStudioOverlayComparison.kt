/*
 * Chooses the two scans behind a photo overlay for one camera angle: one scan supplies the photo
 * and the other supplies the outline. Candidates come from ProgressStudioComparison.eligibleScans,
 * so they share its profile filter and its oldest-to-newest order. latestExact picks the newest
 * photo whose profile, scan and angle all match. defaults proposes starting ids, and select checks
 * the chosen ids and returns either a full selection or an error that carries whatever it had
 * resolved up to that point.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.VaultPhoto
import java.util.Locale

internal object ProgressStudioOverlayComparison {
    fun defaults(
        profileId: String,
        scans: List<ScanRecord>,
        photos: List<VaultPhoto>,
        angle: ScanAngle,
    ): ProgressOverlayChoiceIds? {
        val compatible = ProgressStudioComparison.eligibleScans(profileId, scans)
            .filter { latestExact(photos, profileId, it.id, angle) != null }
        // If no eligible scan has a matching photo at this angle, the result is null.
        val latest = compatible.lastOrNull() ?: return null
        // The baseline is the second-newest compatible scan; with only one compatible scan,
        // lastIndex - 1 is -1, so getOrElse falls back to latest and both ids are the same.
        val baseline = compatible.getOrElse(compatible.lastIndex - 1) { latest }
        return ProgressOverlayChoiceIds(latest.id, baseline.id)
    }

    /**
     * The photo and outline ids may name the same scan; nothing here rejects that.
     */
    fun select(
        profileId: String,
        scans: List<ScanRecord>,
        photos: List<VaultPhoto>,
        photoScanId: String,
        outlineScanId: String,
        angle: ScanAngle,
    ): ProgressOverlaySelection {
        val eligible = ProgressStudioComparison.eligibleScans(profileId, scans)
        val photoRecord = eligible.firstOrNull { it.id == photoScanId }
            ?: return ProgressOverlaySelection(
                angle = angle,
                error = "The selected photo date is no longer available.",
            )
        val outlineRecord = eligible.firstOrNull { it.id == outlineScanId }
            ?: return ProgressOverlaySelection(
                photoScan = photoRecord,
                angle = angle,
                error = "The selected outline date is no longer available.",
            )
        // Locale.ROOT keeps the lowercased angle label in the error text independent of the device
        // language.
        val currentPhoto = latestExact(photos, profileId, photoRecord.id, angle)
            ?: return ProgressOverlaySelection(
                photoScan = photoRecord,
                outlineScan = outlineRecord,
                angle = angle,
                error = "The selected photo date has no saved ${angle.label.lowercase(Locale.ROOT)} image.",
            )
        val comparisonPhoto = latestExact(photos, profileId, outlineRecord.id, angle)
            ?: return ProgressOverlaySelection(
                photoScan = photoRecord,
                outlineScan = outlineRecord,
                photo = currentPhoto,
                angle = angle,
                error = "The selected outline date has no trusted ${angle.label.lowercase(Locale.ROOT)} view.",
            )
        return ProgressOverlaySelection(
            photoScan = photoRecord,
            outlineScan = outlineRecord,
            photo = currentPhoto,
            outlineSource = comparisonPhoto,
            angle = angle,
        )
    }

    // A photo matches only when profile, scan and angle are all the same.
    private fun isExactPhotoMatch(
        profileId: String,
        scanId: String,
        angle: ScanAngle,
        photo: VaultPhoto,
    ): Boolean = photo.profileId == profileId && photo.scanId == scanId && photo.angle == angle

    /**
     * Ties on createdAt are broken by id, so the same photo list always yields the same photo; the
     * result is null when nothing matches.
     */
    private fun latestExact(
        photos: List<VaultPhoto>,
        profileId: String,
        scanId: String,
        angle: ScanAngle,
    ): VaultPhoto? = photos.asSequence()
        .filter { isExactPhotoMatch(profileId, scanId, angle, it) }
        .maxWithOrNull(compareBy<VaultPhoto> { it.createdAt }.thenBy { it.id })
}
