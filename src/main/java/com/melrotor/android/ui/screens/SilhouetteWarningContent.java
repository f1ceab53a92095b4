/*
 * Lambda for the silhouette warning dialog's action buttons. It forwards three mutable states, a
 * Function3 completion callback, the scan session id and the warning UI to
 * silhouetteWarningActions, along with the Composer and flags, and returns Unit.
 */
package com.melrotor.android.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class SilhouetteWarningContent implements Function2 {
    public final MutableState submitted;
    public final MutableState silhouetteWarning;
    public final MutableState captureInProgress;
    /**
     * Never invoked by this class; whether and when it runs is decided inside
     * silhouetteWarningActions.
     */
    public final Function3 complete;
    /**
     * Fixed for this instance, so every render of this lambda passes the same session id.
     */
    public final String sessionId;
    public final SilhouetteWarningUi warningUi;

    /**
     * The parameter order differs from both the field order and the call order. The three
     * MutableState arguments are interchangeable by type, so match them by name.
     */
    public SilhouetteWarningContent(Function3 complete, String sessionId, SilhouetteWarningUi warningUi, MutableState submitted, MutableState silhouetteWarning, MutableState captureInProgress) {
        this.submitted = submitted;
        this.silhouetteWarning = silhouetteWarning;
        this.captureInProgress = captureInProgress;
        this.complete = complete;
        this.sessionId = sessionId;
        this.warningUi = warningUi;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int i = ((Integer) obj2).intValue();
        CameraScanScreenKt.silhouetteWarningActions(this.submitted, this.silhouetteWarning, this.captureInProgress, this.complete, this.sessionId, this.warningUi, composer, i);
        return kotlin.Unit.INSTANCE;
    }
}
