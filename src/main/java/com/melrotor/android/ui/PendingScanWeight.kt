package com.melrotor.android.ui

import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.ScanWeightRules

/** Latest pending scan of the active profile, or null when no profile is active. */
fun pendingScanWeight(
    scans: List<ScanRecord>,
    activeProfile: Profile?,
): ScanRecord? = activeProfile?.let { ScanWeightRules.latestPending(it.id, scans) }
