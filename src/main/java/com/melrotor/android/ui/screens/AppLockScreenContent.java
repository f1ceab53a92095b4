package com.melrotor.android.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import com.melrotor.android.security.AppLockManager;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Holds every state the confirm button reads or writes, including PIN input, error text, busy flag
 * and attempt count, so each invoke renders against the same state objects.
 */
public final class AppLockScreenContent implements Function2 {
    public final MutableState pinState;
    public final CoroutineScope scope;
    public final AppLockDialog dialog;
    public final AppLockManager lockManager;
    public final MutableState pinInputState;
    public final MutableState errorState;
    public final MutableState busyState;
    public final MutableState attemptsState;
    public final MutableState dialogState;
    public final Function1 onUnlock;
    public final MutableState visibleState;

    /**
     * Constructor order differs from the render call's order. All states share the MutableState
     * type, so swapping two compiles but wires the wrong state.
     */
    public AppLockScreenContent(CoroutineScope scope, MutableState pinState, Function1 onUnlock, AppLockDialog dialog, AppLockManager lockManager, MutableState pinInputState, MutableState errorState, MutableState busyState, MutableState attemptsState, MutableState dialogState, MutableState visibleState) {
        this.pinState = pinState;
        this.scope = scope;
        this.dialog = dialog;
        this.lockManager = lockManager;
        this.pinInputState = pinInputState;
        this.errorState = errorState;
        this.busyState = busyState;
        this.attemptsState = attemptsState;
        this.dialogState = dialogState;
        this.onUnlock = onUnlock;
        this.visibleState = visibleState;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int i = ((Integer) obj2).intValue();
        AppLockScreensKt.renderConfirmButton(this.pinState, this.scope, this.dialog, this.lockManager, this.pinInputState, this.errorState, this.busyState, this.attemptsState, this.dialogState, this.onUnlock, this.visibleState, composer, i, 0);
        return kotlin.Unit.INSTANCE;
    }
}
