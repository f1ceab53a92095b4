/*
 * Gathers the two scans, two photos, angle and error for one overlay choice; only the angle must
 * be given, every other field defaults to null.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.VaultPhoto

data class ProgressOverlaySelection(
    val photoScan: ScanRecord? = null,
    val outlineScan: ScanRecord? = null,
    val photo: VaultPhoto? = null,
    val outlineSource: VaultPhoto? = null,
    val angle: ScanAngle,
    val error: String? = null,
) {
    /**
     * True only when both scans and both photos are set and no error is held; an empty error
     * string still blocks readiness.
     */
    val ready: Boolean
        get() = photoScan != null &&
            outlineScan != null &&
            photo != null &&
            outlineSource != null &&
            error == null
}
