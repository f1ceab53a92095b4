/*
 * Row content lambda for the app-lock dialog's confirm button. It unpacks the RowScope, Composer
 * and flags int supplied by Compose and forwards them, with the captured dialog and working state,
 * to renderConfirmButtonContent, always returning Unit.
 */
package com.melrotor.android.ui.screens;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function3;

public final class AppLockRowContent implements Function3 {
    public final AppLockDialog dialog;
    /**
     * This is the caller's own MutableState object, not a copy, so writes made elsewhere are
     * visible when the content renders.
     */
    public final MutableState working;

    public AppLockRowContent(MutableState working, AppLockDialog dialog) {
        this.dialog = dialog;
        this.working = working;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        RowScope rowScope = (RowScope) obj;
        Composer composer = (Composer) obj2;
        int i = ((Integer) obj3).intValue();
        AppLockScreensKt.renderConfirmButtonContent(dialog, this.working, rowScope, composer, i);
        return kotlin.Unit.INSTANCE;
    }
}
