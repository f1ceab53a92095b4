package com.melrotor.android

/** Pure derivation of the [MelroTorUpdateState] from installed version code + manifest. */
object MelroTorUpdateStateModel {
    fun evaluate(installedVersionCode: Long, manifest: MelroTorReleaseState?): MelroTorUpdateState {
        if (manifest == null) return MelroTorUpdateState.MANIFEST_UNAVAILABLE
        // Below the latest version, an update is required when the manifest marks it
        // mandatory or the installed version is below the minimum.
        if (installedVersionCode >= manifest.latestVersionCode) return MelroTorUpdateState.CURRENT
        // For example, with latest 8 and minimum 6, installed 5 is REQUIRED_UPDATE and installed 7
        // is OPTIONAL_UPDATE unless mandatory.
        if (manifest.mandatory || installedVersionCode < manifest.minimumVersionCode) {
            return MelroTorUpdateState.REQUIRED_UPDATE
        }
        if (installedVersionCode < manifest.latestVersionCode) return MelroTorUpdateState.OPTIONAL_UPDATE
        return MelroTorUpdateState.CURRENT
    }
}
