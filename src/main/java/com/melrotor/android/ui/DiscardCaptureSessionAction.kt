/*
 * Passes a capture session id to the view model so that session is discarded.
 */
package com.melrotor.android.ui

private class DiscardCaptureSessionAction(private val viewModel: MelroTorViewModel) : Function1<String, Unit> {
    override fun invoke(sessionId: String) {
        viewModel.discardCaptureSession(sessionId)
    }
}
