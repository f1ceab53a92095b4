/*
 * Closes the readiness analyzer when its Compose effect is disposed; any exception from close() is
 * caught and dropped.
 */
package com.melrotor.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.melrotor.android.scan.calibration.CalibrationReadinessAnalyzer

internal class ReadinessAnalyzerDisposable(
    private val scope: DisposableEffectScope,
    private val readinessAnalyzer: CalibrationReadinessAnalyzer
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { readinessAnalyzer.close() }
    }
}
