package com.melrotor.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class SessionDiscardDisposeResult(
    private val latestSubmitted: State<Boolean>,
    private val latestWorking: State<Boolean>,
    private val discardSession: (String) -> Unit,
    private val sessionId: String,
) : DisposableEffectResult {
    /**
     * Both flags are read at dispose time, so their latest values decide, not those seen when the
     * effect began.
     */
    override fun dispose() {
        // Discard the session only if it was neither submitted nor still being worked on.
        if (!latestSubmitted.value && !latestWorking.value) discardSession(sessionId)
    }}
