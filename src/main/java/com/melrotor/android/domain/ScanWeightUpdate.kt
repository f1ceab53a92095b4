/*
 * Carries a profile and a scan record together as one value.
 */
package com.melrotor.android.domain

data class ScanWeightUpdate(
    val profile: Profile,
    val scan: ScanRecord,
)
