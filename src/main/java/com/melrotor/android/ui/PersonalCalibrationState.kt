package com.melrotor.android.ui

/** Passes the profile id on; the second value is ignored. */
internal fun personalCalibrationState(profileId: String?, refresh: Long): String? = profileId
