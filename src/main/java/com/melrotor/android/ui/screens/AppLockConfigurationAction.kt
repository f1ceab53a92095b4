/*
 * Runs the App Lock change for the given dialog mode off the main thread, reading the entered
 * PINs, timeout and biometric flag from Compose state. After the call it clears all three PIN
 * fields. On success it passes a confirmation text for that mode to onSuccess; on failure it shows
 * the error message and clears the working flag.
 */
package com.melrotor.android.ui.screens

import androidx.compose.runtime.MutableState
import com.melrotor.android.security.AppLockManager
import com.melrotor.android.security.AppLockTimeout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun appLockConfigurationAction(
    mode: AppLockDialog,
    manager: AppLockManager,
    newPin: MutableState<String>,
    confirmation: MutableState<String>,
    timeout: MutableState<AppLockTimeout>,
    biometricEnabled: MutableState<Boolean>,
    currentPin: MutableState<String>,
    message: MutableState<String?>,
    working: MutableState<Boolean>,
    onSuccess: (String) -> Unit,
) {
    // The exhaustive when means any new dialog mode must be handled here and in the success texts
    // below.
    val result = withContext(Dispatchers.Default) {
        when (mode) {
            AppLockDialog.SET_UP -> manager.setUp(
                newPin.value,
                confirmation.value,
                timeout.value,
                biometricEnabled.value,
            )
            AppLockDialog.CHANGE_PIN -> manager.changePin(
                currentPin.value,
                newPin.value,
                confirmation.value,
            )
            AppLockDialog.OPTIONS -> manager.updateOptions(
                currentPin.value,
                timeout.value,
                biometricEnabled.value,
            )
            AppLockDialog.DISABLE -> manager.disable(currentPin.value)
        }
    }
    // The PINs are wiped whether the call succeeded or failed.
    currentPin.value = ""
    newPin.value = ""
    confirmation.value = ""
    if (result.success) {
        onSuccess(
            when (mode) {
                AppLockDialog.SET_UP -> "App Lock enabled."
                AppLockDialog.CHANGE_PIN -> "MelroTor PIN changed."
                AppLockDialog.OPTIONS -> "App Lock options updated."
                AppLockDialog.DISABLE -> "App Lock turned off."
            },
        )
    } else {
        message.value = userMessage(result)
        working.value = false
    }
}
