/*
 * Marks the first-scan privacy notice acknowledged through the view model once any scan exists
 * while settings still show it unacknowledged.
 */
package com.melrotor.android.ui

import androidx.compose.runtime.State
import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.domain.ScanRecord

fun firstScanPrivacyEffect(
    viewModel: MelroTorViewModel,
    settings: State<AppSettings>,
    scans: State<List<ScanRecord>>
) {
    // When settings already record acknowledgement, nothing is called, however many scans exist.
    if (!settings.value.firstScanPrivacyAcknowledged && scans.value.isNotEmpty()) {
        viewModel.acknowledgeFirstScanPrivacy()
    }
}
