package com.melrotor.android

/**
 * The parts of a release manifest that decide the update state (see MelroTorUpdateStateModel).
 */
data class MelroTorReleaseState(
    val latestVersionCode: Long,
    val minimumVersionCode: Long,
    val apkUrl: String,
    val mandatory: Boolean,
)
