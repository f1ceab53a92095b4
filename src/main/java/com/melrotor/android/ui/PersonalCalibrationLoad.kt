package com.melrotor.android.ui

/**
 * Loaded is true even without a profile; record is then null.
 */
internal suspend fun MelroTorViewModel.personalCalibrationLoad(profileId: String?) =
        PersonalCalibrationLoadState(
            profileId = profileId,
            loaded = true,
            record = profileId?.let { personalCalibrationStore.loadRecord(it) },
        )
