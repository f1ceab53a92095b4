/*
 * Closes the calibration feedback controller when the Compose effect that returned this result is
 * disposed.
 */
package com.melrotor.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.melrotor.android.scan.calibration.CalibrationFeedbackController

internal class FeedbackControllerDisposable(
    private val feedback: CalibrationFeedbackController
) : DisposableEffectResult {
    override fun dispose() {
        feedback.close()
    }
}
