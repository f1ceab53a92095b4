/*
 * Calibration lookup state for a profile; loaded separates a pending lookup from one that found no
 * record.
 */
package com.melrotor.android.ui

import com.melrotor.android.scan.calibration.PersonalCalibrationRecord

data class PersonalCalibrationLoadState(
    val profileId: String? = null,
    val loaded: Boolean = false,
    val record: PersonalCalibrationRecord? = null
)
