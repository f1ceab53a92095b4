package com.melrotor.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import unnamed.CameraProviderFuture
import unnamed.CameraProviderHolder

class CameraProviderDisposeResult(
    private val providerFuture: CameraProviderFuture<CameraProviderHolder>,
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
        runCatching { providerFuture.get().provider.release() }
    }}
