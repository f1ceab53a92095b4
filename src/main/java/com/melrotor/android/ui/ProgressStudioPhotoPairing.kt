/*
 * Picks the photos for a progress comparison: the newest photo of the current scan and, when a
 * comparison scan id is given, the newest photo of that scan, both matching one profile and angle.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.VaultPhoto

internal object ProgressStudioPhotoPairing {
    /**
     * Photos with the same createdAt are ordered by id, so the same photo is chosen when
     * timestamps tie.
     */
    private fun latestExact(
        photos: List<VaultPhoto>,
        profileId: String,
        scanId: String,
        angle: ScanAngle,
    ): VaultPhoto? = photos
        .asSequence()
        .filter { photo -> photo.profileId == profileId && photo.scanId == scanId && photo.angle == angle }
        .maxWithOrNull(compareBy<VaultPhoto> { it.createdAt }.thenBy { it.id })

    fun select(
        photos: List<VaultPhoto>,
        profileId: String,
        currentScanId: String,
        comparisonScanId: String?,
        angle: ScanAngle,
    ): ProgressStudioPhotoPair? {
        val current = latestExact(photos, profileId, currentScanId, angle) ?: return null
        val comparison = comparisonScanId?.let { latestExact(photos, profileId, it, angle) }
        return ProgressStudioPhotoPair(current, comparison)
    }
}
