/*
 * Releases camera state when its Compose effect is disposed. It first sets the disposed flag,
 * clears the ready-for-readiness state and turns off readiness processing. Then it unbinds all use
 * cases from the camera provider, if that provider has already been obtained.
 */
package com.melrotor.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture

internal class ProviderFutureDisposable(
    private val disposed: Ref.BooleanRef,
    private val readinessProcessingEnabled: AtomicBoolean,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val scope: DisposableEffectScope,
    private val cameraReadyForReadiness: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // disposed is a shared Ref.BooleanRef, so any code holding the same Ref sees that disposal
        // happened.
        disposed.element = true
        cameraReadyForReadiness.value = false
        readinessProcessingEnabled.set(false)
        // get() is reached only on a completed future, so dispose never blocks; unbind
        // failures are swallowed.
        if (providerFuture.isDone) {
            runCatching { providerFuture.get().unbindAll() }
        }
    }
}
