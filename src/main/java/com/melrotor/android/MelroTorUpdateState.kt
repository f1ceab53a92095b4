package com.melrotor.android

/**
 * Update decision states:
 *
 *   CURRENT              — installed >= latest. Nothing to do.
 *   OPTIONAL_UPDATE      — installed < latest, but installed >= min. User may choose to update.
 *   REQUIRED_UPDATE      — installed < min, OR manifest.mandatory==true.
 *   MANIFEST_UNAVAILABLE — no manifest is available.
 *
 * See MelroTorUpdateStateModel for the derivation rule.
 */
enum class MelroTorUpdateState {
    CURRENT,
    OPTIONAL_UPDATE,
    REQUIRED_UPDATE,
    /**
     * The evaluator returns this only for a null manifest, before any version comparison.
     */
    MANIFEST_UNAVAILABLE
}
