/*
 * Tries to unlock with the entered PIN on Dispatchers.Default, then always clears the PIN and the
 * working flag. It shows the failure message, or clears any old message on success.
 */
package com.melrotor.android.ui.screens

import androidx.compose.runtime.MutableState
import com.melrotor.android.security.AppLockManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun appLockScreenUnlock(
    manager: AppLockManager,
    pin: MutableState<String>,
    message: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.Default) { manager.unlockWithPin(pin.value) }
    pin.value = ""
    message.value = if (result.success) null else userMessage(result)
    working.value = false
}
