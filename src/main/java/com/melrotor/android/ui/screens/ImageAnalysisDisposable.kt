/*
 * Tears down frame analysis when its Compose effect is disposed: it detaches the analyzer, frees
 * any pending readiness frame, then stops the readiness executor.
 */
package com.melrotor.android.ui.screens

import androidx.camera.core.ImageAnalysis
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference

internal class ImageAnalysisDisposable(
    private val imageAnalysis: ImageAnalysis,
    private val readinessFrame: AtomicReference<CalibrationAnalysisFrame?>,
    private val readinessExecutor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        imageAnalysis.clearAnalyzer()
        // getAndSet(null) empties the slot atomically, so this call alone takes the frame it
        // recycles, and an already recycled bitmap is skipped.
        readinessFrame.getAndSet(null)?.let {
            if (!it.bitmap.isRecycled) it.bitmap.recycle()
        }
        readinessExecutor.shutdownNow()
    }
}
