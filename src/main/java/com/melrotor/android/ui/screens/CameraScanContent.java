package com.melrotor.android.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.snapshots.SnapshotStateMap;

import kotlin.jvm.functions.Function2;

/**
 * Dialog body for the silhouette warning. The five MutableState fields are interchangeable to the
 * compiler, so only the constructor and the call below keep them in order.
 */
public final class CameraScanContent implements Function2 {
    public final SilhouetteWarningUi warningUi;
    public final MutableState firstState;
    public final MutableState secondState;
    public final MutableState thirdState;
    public final SnapshotStateMap scanResults;
    public final SnapshotStateMap scanFlags;
    public final MutableState fourthState;
    public final MutableState fifthState;

    /**
     * Takes both maps before the states, but the render call passes the first three states before
     * the maps; keep both orders in step.
     */
    public CameraScanContent(SilhouetteWarningUi warningUi, SnapshotStateMap scanResults, SnapshotStateMap scanFlags, MutableState firstState, MutableState secondState, MutableState thirdState, MutableState fourthState, MutableState fifthState) {
        this.warningUi = warningUi;
        this.firstState = firstState;
        this.secondState = secondState;
        this.thirdState = thirdState;
        this.scanResults = scanResults;
        this.scanFlags = scanFlags;
        this.fourthState = fourthState;
        this.fifthState = fifthState;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int i = ((Integer) obj2).intValue();
        CameraScanScreenKt.silhouetteWarningDialogContent(this.warningUi, this.firstState, this.secondState, this.thirdState, this.scanResults, this.scanFlags, this.fourthState, this.fifthState, composer, i);
        return kotlin.Unit.INSTANCE;
    }
}
