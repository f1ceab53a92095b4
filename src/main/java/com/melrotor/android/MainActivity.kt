/*
 * Hosts the Compose UI and keeps screen capture blocked whenever the app lock is engaged or the
 * secure-screen setting is on. The flag is set once from the lock state before the first frame,
 * then kept in sync by a collector that runs only while the activity is started. Start and stop
 * are reported to the app lock so it can track foreground and background.
 */
package com.melrotor.android

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_MelroTor)
        val container = (application as MelroTorApplication).container
        // Checked before super.onCreate and setContent so the first drawn frame is already
        // protected when the lock is enabled.
        if (container.appLock.state.value.enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // Collection restarts on every start and is cancelled on stop, so flag changes are
            // applied only while visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val container = (application as MelroTorApplication).container
                // Emits again whenever either source changes; the result is true if either the
                // setting or the lock demands it.
                combine(
                    container.settings.settings,
                    container.appLock.state,
                ) { settings, lockState ->
                    settings.secureScreen || lockState.locked
                }.collect { secured ->
                    if (secured) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                }
            }
        }
        setContent {
            MelroTorRoot()
        }
    }

    override fun onStart() {
        super.onStart()
        (application as MelroTorApplication).container.appLock.onActivityForegrounded()
    }

    override fun onStop() {
        // A recreation for rotation or another configuration change is not reported as leaving the
        // app.
        if (!isChangingConfigurations) {
            (application as MelroTorApplication).container.appLock.onActivityBackgrounded()
        }
        super.onStop()
    }
}
