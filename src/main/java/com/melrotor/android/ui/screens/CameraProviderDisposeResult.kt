package com.melrotor.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture

class CameraProviderDisposeResult(
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val effectScope: DisposableEffectScope,
) : DisposableEffectResult {
    /**
     * Returns before get() on an unfinished future, so disposal never blocks; a provider still
     * loading at disposal is never released here.
     */
    override fun dispose() {
        // Only a provider that has already been obtained can be released.
        if (!providerFuture.isDone) return

        // Failures while fetching or releasing the provider are ignored.
        runCatching { providerFuture.get().unbindAll() }
    }}
