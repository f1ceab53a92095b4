/*
 * Onboarding stages returned by PersonalCalibrationGuidance.gettingStartedStage from calibration
 * and scan flags.
 */
package com.melrotor.android.ui

enum class GettingStartedStage {
    NEEDS_CALIBRATION,
    READY_FOR_FIRST_SCAN,
    COMPLETE
}
