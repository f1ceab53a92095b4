/*
 * Builds the Compose UI for App Lock. One part is a full-screen gate that unlocks with a PIN or
 * with the system biometric prompt. The other is a settings dialog whose fields, title and confirm
 * label are chosen by the AppLockDialog mode. Both screens keep their input in remembered
 * MutableState values and hand those same state objects to suspend helpers launched on a
 * composition-scoped coroutine scope, so the helpers can write results back. PinField limits every
 * PIN entry to six digits, and userMessage turns an AppLockActionResult failure into user-facing
 * text.
 */
package com.melrotor.android.ui.screens

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.melrotor.android.security.AppLockActionResult
import com.melrotor.android.security.AppLockFailure
import com.melrotor.android.security.AppLockManager
import com.melrotor.android.security.AppLockTimeout
import com.melrotor.android.security.BiometricGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Pin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * These label helpers are RowScope extensions so they can be called directly inside Button and
 * TextButton content lambdas, which run with a RowScope receiver; each icon row puts an 8 dp gap
 * before its text.
 */
@Composable
fun RowScope.lockMelroTorRow() {
        Icon(Icons.Outlined.Lock, contentDescription = null)
        Spacer(Modifier.size(8.dp))
        Text("Lock MelroTor")
}

@Composable
fun RowScope.optionsTitleRow() {
        Text("Options")
}

/**
 * Drawn in the theme's error color, unlike the other confirm labels.
 */
@Composable
fun RowScope.turnOffAppLockRow() {
                                Text("Turn off App Lock", color = MaterialTheme.colorScheme.error)
}

@Composable
fun RowScope.enablePinLockRow() {
                                Icon(Icons.Outlined.Pin, contentDescription = null)
                                Spacer(Modifier.size(8.dp))
                                Text("Enable PIN lock")
}

@Composable
fun RowScope.changePinTitle() {
                Text("Change PIN")
}

@Composable
fun RowScope.cancelButtonLabel() {
                            Text("Cancel")
}

@Composable
fun RowScope.useDeviceAuthenticationRow() {
                                Icon(Icons.Outlined.Fingerprint, contentDescription = null)
                                Spacer(Modifier.size(8.dp))
                                Text("Use device authentication")
}

/** Lock gate shown by MelroTorApp while the app is locked: PIN entry, and device authentication when turned on. */
@Composable
fun AppLockScreen(manager: AppLockManager, biometricGate: BiometricGate) {
    // The context is needed later for the main executor and for BiometricPrompt.Builder.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes this screen whenever manager.state emits, so the
    // device-authentication button appears or disappears as biometricEnabled changes.
    val lockState = manager.state.collectAsState().value
    // These values survive recomposition but not leaving the composition, so a fresh lock screen
    // starts with an empty PIN and no message.
    val pin = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Lock, contentDescription = null)
        Text("MelroTor is locked", style = MaterialTheme.typography.headlineSmall)
        PinField("PIN", pin)
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Unlock stays disabled until at least one digit is entered. Because working is set to
        // true before the coroutine starts, a second tap is ignored while working is still true.
        Button(
            enabled = !working.value && pin.value.isNotEmpty(),
            onClick = {
                working.value = true
                scope.launch { appLockScreenUnlock(manager, pin, message, working) }
            },
        ) { Text("Unlock") }
        // The button appears only when biometricEnabled is on and capability() returns exactly
        // "available"; any other value hides it.
        if (lockState.biometricEnabled && biometricGate.capability() == "available") {
            OutlinedButton(onClick = {
                val executor = ContextCompat.getMainExecutor(context)
                BiometricPrompt.Builder(context)
                    .setTitle("Unlock MelroTor")
                    .setNegativeButton("Use PIN", executor) { _, _ -> }
                    .build()
                    .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
                        // Only success is overridden. Errors and rejected attempts fall through to
                        // the base callback's empty methods, so message is left as it was.
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            // A successful manager result sets message to null and clears any old
                            // error; a failed one is shown through userMessage, for example
                            // RETRY_LATER shows the wait time.
                            message.value = manager.unlockWithBiometric().takeUnless { it.success }?.let(::userMessage)
                        }
                    })
            }) { useDeviceAuthenticationRow() }
        }
    }
}

@Composable
private fun PinField(label: String, state: MutableState<String>) {
    // Each edit keeps only digits and then the first six, so typing or pasting "12a34567" stores
    // "123456".
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it.filter(Char::isDigit).take(6) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}

/**
 * The when also covers a null failure, which gets a generic sentence instead of a specific reason.
 */
internal fun userMessage(result: AppLockActionResult): String = when (result.failure) {
    AppLockFailure.INVALID_PIN_FORMAT -> "Use a 6-digit PIN."
    AppLockFailure.CONFIRMATION_MISMATCH -> "The PINs do not match."
    AppLockFailure.WRONG_PIN -> "Wrong PIN."
    // Rounds the wait up to whole seconds: 1001 ms gives (1001 + 999) / 1000 = 2 s, 1000 ms gives
    // 1 s and 0 ms gives 0 s.
    AppLockFailure.RETRY_LATER -> "Too many attempts. Try again in ${(result.retryAfterMillis + 999) / 1000} s."
    AppLockFailure.NOT_ENABLED -> "App Lock is not turned on."
    AppLockFailure.AUTHENTICATION_REQUIRED -> "Authentication is required."
    null -> "App Lock could not complete the request."
}

/**
 * App Lock settings dialog: set up, change PIN, options (timeout, device authentication, lock now)
 * or turn off. onDone receives the success text.
 */
@Composable
internal fun AppLockSettingsDialog(mode: AppLockDialog, manager: AppLockManager, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val newPin = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    // Timeout and biometricEnabled are copied from manager.state once, on first composition, so
    // changes to the manager made while the dialog is open are not reflected here.
    val timeout = remember { mutableStateOf(manager.state.value.timeout) }
    val biometricEnabled = remember { mutableStateOf(manager.state.value.biometricEnabled) }
    val currentPin = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(when (mode) { AppLockDialog.SET_UP -> "Set up App Lock"; AppLockDialog.CHANGE_PIN -> "Change PIN"; AppLockDialog.OPTIONS -> "Options"; AppLockDialog.DISABLE -> "Turn off App Lock" }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every mode except SET_UP asks for the current PIN.
                if (mode != AppLockDialog.SET_UP) PinField("Current PIN", currentPin)
                if (mode == AppLockDialog.SET_UP || mode == AppLockDialog.CHANGE_PIN) {
                    PinField("New PIN", newPin)
                    PinField("Confirm PIN", confirmation)
                }
                if (mode == AppLockDialog.SET_UP || mode == AppLockDialog.OPTIONS) {
                    // One chip is shown per AppLockTimeout entry, and selecting a chip replaces
                    // the single chosen value.
                    AppLockTimeout.entries.forEach { option ->
                        FilterChip(timeout.value == option, { timeout.value = option }, label = { Text(option.label) })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(biometricEnabled.value, { biometricEnabled.value = it })
                        Text(" Use device authentication")
                    }
                }
                if (mode == AppLockDialog.OPTIONS) {
                    // Lock now runs at once, without the working flag or the confirm button, and
                    // then dismisses the dialog.
                    OutlinedButton(onClick = { AppLockLockNowAction(manager).invoke(); onDismiss() }) { lockMelroTorRow() }
                }
                message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { renderConfirmButton(working, scope, mode, manager, newPin, confirmation, message, biometricEnabled, currentPin, onDone, timeout) },
        dismissButton = { TextButton(onClick = onDismiss) { cancelButtonLabel() } },
    )
}

/** Confirm button of the settings dialog: runs the mode's manager call through appLockConfigurationAction. */
@Composable
internal fun renderConfirmButton(
    working: MutableState<Boolean>,
    scope: CoroutineScope,
    dialog: AppLockDialog,
    manager: AppLockManager,
    newPin: MutableState<String>,
    confirmation: MutableState<String>,
    message: MutableState<String?>,
    biometricEnabled: MutableState<Boolean>,
    currentPin: MutableState<String>,
    onSuccess: (String) -> Unit,
    timeout: MutableState<AppLockTimeout>,
) {
    // The button is disabled while working is true, which blocks a repeated submit during the
    // running action.
    TextButton(
        enabled = !working.value,
        onClick = {
            working.value = true
            message.value = null
            scope.launch {
                appLockConfigurationAction(dialog, manager, newPin, confirmation, timeout, biometricEnabled, currentPin, message, working, onSuccess)
            }
        },
    ) { renderConfirmButtonContent(dialog, working, this) }
}

@Composable
internal fun renderConfirmButtonContent(dialog: AppLockDialog, working: MutableState<Boolean>, rowScope: RowScope) {
    // Applying the RowScope passed by the caller, which is the TextButton content's `this`, lets
    // the RowScope label helpers be called from this non-extension function.
    with(rowScope) {
        // The branches are checked in order, so working replaces the label in every mode; the else
        // branch covers DISABLE.
        when {
            working.value -> Text("Working…")
            dialog == AppLockDialog.SET_UP -> enablePinLockRow()
            dialog == AppLockDialog.CHANGE_PIN -> changePinTitle()
            dialog == AppLockDialog.OPTIONS -> optionsTitleRow()
            else -> turnOffAppLockRow()
        }
    }
}
