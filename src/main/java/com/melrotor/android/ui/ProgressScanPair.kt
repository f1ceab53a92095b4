/*
 * Groups two required scan records as an ordered from and to pair.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.ScanRecord

data class ProgressScanPair(
    val from: ScanRecord,
    val to: ScanRecord,
)
