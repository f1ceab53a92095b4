/*
 * Disposal result for a Compose DisposableEffect that removes the stream-state observer from the
 * preview view's LiveData when the effect leaves composition.
 */
package com.melrotor.android.ui.screens

import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer

class PreviewStreamDisposable(
    private val previewView: PreviewView,
    private val previewStreamObserver: Observer<PreviewView.StreamState>,
) : DisposableEffectResult {
    override fun dispose() {
        previewView.previewStreamState.removeObserver(previewStreamObserver)
    }
}
