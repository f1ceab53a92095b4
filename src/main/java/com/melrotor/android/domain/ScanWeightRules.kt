package com.melrotor.android.domain

import android.util.Log

internal object ScanWeightRules {
    private fun ScanStatus.isSuccessfullyCompleted(): Boolean =
        this == ScanStatus.READY || this == ScanStatus.NEEDS_REVIEW

    /**
     * Newest pending scan for the profile; equal createdAt values fall back to id, so the pick is
     * stable. Null when none match.
     */
    fun latestPending(profileId: String, scans: List<ScanRecord>): ScanRecord? =
        scans
            .asSequence()
            .filter {
                it.profileId == profileId &&
                    it.status.isSuccessfullyCompleted() &&
                    it.weightKg == null &&
                    it.weightPromptPending
            }
            .maxWithOrNull(compareBy<ScanRecord> { it.createdAt }.thenBy { it.id })

    /**
     * Any failed check logs a reason and returns null, leaving profile and scan untouched.
     */
    fun record(
        profile: Profile,
        scan: ScanRecord,
        weightKg: Double,
        updatedAt: String,
    ): ScanWeightUpdate? {
        if (scan.profileId != profile.id) {
            Log.w("ScanWeightRules", "scan_profile_mismatch")
            return null
        }
        if (!scan.status.isSuccessfullyCompleted()) {
            Log.w("ScanWeightRules", "scan_not_completed")
            return null
        }
        if (!scan.weightPromptPending) {
            Log.w("ScanWeightRules", "scan_weight_prompt_not_pending")
            return null
        }
        if (scan.weightKg != null) {
            Log.w("ScanWeightRules", "scan_weight_already_recorded")
            return null
        }
        // Bounds are inclusive: 30.0 and 350.0 pass, 29.9 fails.
        if (!weightKg.isFinite() || weightKg !in 30.0..350.0) {
            Log.w("ScanWeightRules", "scan_weight_invalid")
            return null
        }
        val updatedProfile = profile.copy(currentWeightKg = weightKg, updatedAt = updatedAt)
        // Recording a scan weight moves only currentWeightKg; the starting weight stays the
        // baseline.
        if (updatedProfile.startingWeightKg != profile.startingWeightKg) {
            Log.w("ScanWeightRules", "starting_weight_must_remain_unchanged")
            return null
        }
        return ScanWeightUpdate(
            profile = updatedProfile,
            scan = scan.copy(weightKg = weightKg, weightPromptPending = false),
        )
    }

    /**
     * Same checks as record, minus the weight range; clears the prompt and returns the profile
     * unchanged.
     */
    fun skip(profile: Profile, scan: ScanRecord): ScanWeightUpdate? {
        if (scan.profileId != profile.id) {
            Log.w("ScanWeightRules", "scan_profile_mismatch")
            return null
        }
        if (!scan.status.isSuccessfullyCompleted()) {
            Log.w("ScanWeightRules", "scan_not_completed")
            return null
        }
        if (!scan.weightPromptPending) {
            Log.w("ScanWeightRules", "scan_weight_prompt_not_pending")
            return null
        }
        if (scan.weightKg != null) {
            Log.w("ScanWeightRules", "scan_weight_already_recorded")
            return null
        }
        return ScanWeightUpdate(
            profile = profile,
            scan = scan.copy(weightPromptPending = false),
        )
    }
}
