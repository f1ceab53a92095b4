package com.melrotor.android.ui

import com.melrotor.android.domain.Measurement

internal suspend fun MelroTorViewModel.correctMeasurement(
    measurement: Measurement,
    correctedValueCm: Double,
    reason: String
) {
    // Both bounds are inclusive, so 10.0 and 300.0 pass. The reason is counted after trimming, so
    // "  ab " is rejected and nothing is saved.
    if (correctedValueCm !in 10.0..300.0 || reason.trim().length < 3) {
        action.value = ActionState(
            false,
            "Enter a valid value and a short reason.",
            "correction_invalid"
        )
        return
    }
    runAction("Correction recorded without changing the original") {
        recordCorrection(measurement, correctedValueCm, reason)
    }
}
