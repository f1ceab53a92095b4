package com.melrotor.android.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Action row of the silhouette warning; contentRenderer and label are forwarded unchanged to the
 * actions composable.
 */
public final class SilhouetteWarningContent implements Function2 {
    public final MutableState firstState;
    public final MutableState secondState;
    public final MutableState thirdState;
    public final Function3 contentRenderer;
    public final String label;
    public final SilhouetteWarningUi warningUi;

    /**
     * The three states come last here but first in the render call; all share one type, so a
     * misordering still compiles.
     */
    public SilhouetteWarningContent(Function3 contentRenderer, String label, SilhouetteWarningUi warningUi, MutableState firstState, MutableState secondState, MutableState thirdState) {
        this.firstState = firstState;
        this.secondState = secondState;
        this.thirdState = thirdState;
        this.contentRenderer = contentRenderer;
        this.label = label;
        this.warningUi = warningUi;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int i = ((Integer) obj2).intValue();
        CameraScanScreenKt.silhouetteWarningActions(this.firstState, this.secondState, this.thirdState, this.contentRenderer, this.label, this.warningUi, composer, i);
        return kotlin.Unit.INSTANCE;
    }
}
