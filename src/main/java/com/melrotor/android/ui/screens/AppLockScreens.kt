package com.melrotor.android.ui.screens

import androidx.compose.foundation.layout.RowScope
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
 * The RowScope receiver means these can only be called inside row content, such as a Button's
 * content lambda.
 */
@Composable
fun RowScope.lockMelroTorRow() {
        // Decorative icon: the Text beside it names the action, so a null description stops screen
        // readers announcing it twice.
        Icon(Icons.Outlined.Lock, contentDescription = null)
        // Same 8 dp icon gap as the other rows.
        Spacer(Modifier.size(8.dp))
        Text("Lock MelroTor")
}

@Composable
fun RowScope.optionsTitleRow() {
        Text("Options")
}

@Composable
fun RowScope.turnOffAppLockRow() {
                                // Error colour marks this as the action that removes the lock.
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
