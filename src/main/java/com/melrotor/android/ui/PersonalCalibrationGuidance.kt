/*
 * Holds onboarding text and two pure decision functions that map calibration and scan flags to a
 * getting-started stage and to a scan-entry action.
 */
package com.melrotor.android.ui

object PersonalCalibrationGuidance {
    val howMelroTorWorks = listOf(
        "Create a profile.",
        "Complete Personal Calibration once for better measurement accuracy.",
        "Take guided scans when you want to record progress.",
        "Optionally update Current Weight after a completed scan.",
        "Compare measurements, scan photos, and outlines over time."
    )

    fun gettingStartedStage(
        calibrationStateKnown: Boolean,
        hasPersonalCalibration: Boolean,
        hasCompletedScan: Boolean
    ): GettingStartedStage = when {
        // An unknown calibration state yields COMPLETE, so no onboarding stage is raised until the
        // state is known.
        !calibrationStateKnown -> GettingStartedStage.COMPLETE
        // Missing calibration outranks missing scans, so an uncalibrated user who already has
        // scans still gets NEEDS_CALIBRATION.
        !hasPersonalCalibration -> GettingStartedStage.NEEDS_CALIBRATION
        !hasCompletedScan -> GettingStartedStage.READY_FOR_FIRST_SCAN
        else -> GettingStartedStage.COMPLETE
    }

    fun scanEntryDecision(
        calibrationStateKnown: Boolean,
        hasPersonalCalibration: Boolean,
        scanAnyway: Boolean = false
    ): ScanEntryDecision = when {
        // scanAnyway bypasses every other check, including an unknown calibration state.
        scanAnyway -> ScanEntryDecision.OPEN_SCAN
        // Defers the choice rather than showing a reminder that may not apply once the state is
        // known.
        !calibrationStateKnown -> ScanEntryDecision.WAIT_FOR_CALIBRATION_STATE
        hasPersonalCalibration -> ScanEntryDecision.OPEN_SCAN
        else -> ScanEntryDecision.SHOW_CALIBRATION_REMINDER
    }

    const val CALIBRATION_EXPLANATION = "Personal Calibration helps MelroTor understand your body scale so measurements and comparisons are more accurate.\n\nYou normally only need to complete calibration once."
    const val SCAN_REMINDER = "For the best measurement accuracy, complete Personal Calibration before your first scan."
}
