/*
 * Composable lambda that draws the app-lock confirm button by forwarding eleven captured values to
 * renderConfirmButton, along with the Composer and flags. The captured values are the coroutine
 * scope, the lock manager, the dialog, the onSuccess callback and seven MutableState holders. The
 * states are the same objects the creator holds, so writes made inside renderConfirmButton are
 * seen by the rest of the screen, and the reverse also holds.
 */
package com.melrotor.android.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import com.melrotor.android.security.AppLockManager;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class AppLockScreenContent implements Function2 {
    public final MutableState working;
    public final CoroutineScope scope;
    public final AppLockDialog dialog;
    public final AppLockManager manager;
    public final MutableState newPin;
    public final MutableState confirmation;
    public final MutableState message;
    public final MutableState biometricEnabled;
    public final MutableState currentPin;
    public final Function1 onSuccess;
    public final MutableState timeout;

    /**
     * The constructor parameters come in a different order from both the fields and the
     * renderConfirmButton call. Match them by name when adding or moving an argument, because
     * every state has the same MutableState type and a swap would still compile.
     */
    public AppLockScreenContent(CoroutineScope scope, MutableState working, Function1 onSuccess, AppLockDialog dialog, AppLockManager manager, MutableState newPin, MutableState confirmation, MutableState message, MutableState biometricEnabled, MutableState currentPin, MutableState timeout) {
        this.working = working;
        this.scope = scope;
        this.dialog = dialog;
        this.manager = manager;
        this.newPin = newPin;
        this.confirmation = confirmation;
        this.message = message;
        this.biometricEnabled = biometricEnabled;
        this.currentPin = currentPin;
        this.onSuccess = onSuccess;
        this.timeout = timeout;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int i = ((Integer) obj2).intValue();
        // Every argument is positional and most share the MutableState type, so this order must
        // track renderConfirmButton's parameter list exactly.
        AppLockScreensKt.renderConfirmButton(this.working, this.scope, this.dialog, this.manager, this.newPin, this.confirmation, this.message, this.biometricEnabled, this.currentPin, this.onSuccess, this.timeout, composer, i, 0);
        // Returns Unit whatever renderConfirmButton does, since a Function2 must return an Object.
        return kotlin.Unit.INSTANCE;
    }
}
