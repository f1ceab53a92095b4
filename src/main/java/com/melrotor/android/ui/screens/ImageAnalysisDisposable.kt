package com.melrotor.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference
import unnamed.ImageAnalysisBinding

private class ImageAnalysisDisposable(
    private val imageAnalysis: ImageAnalysisBinding,
    private val readinessFrame: AtomicReference<CalibrationAnalysisFrame?>,
    private val readinessExecutor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        // Analyzer removal and field clearing run under imageAnalysis.lock, so other holders of
        // that lock never see a half-cleared binding.
        synchronized(imageAnalysis.lock) {
            imageAnalysis.handle?.setAnalyzer(null, null)
            if (imageAnalysis.provider != null) {
                // Mark the use case inactive and publish the state change.
                imageAnalysis.state = 2
                imageAnalysis.notifyStateChanged()
            }
            imageAnalysis.camera = null
            imageAnalysis.provider = null
        }
        // getAndSet(null) takes the pending frame once, so its bitmap is recycled at most once
        // even if dispose races another taker.
        readinessFrame.getAndSet(null)?.let {
            if (!it.bitmap.isRecycled) it.bitmap.recycle()
        }
        // shutdownNow also interrupts any readiness work still running.
        readinessExecutor.shutdownNow()
    }
}
