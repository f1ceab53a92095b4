/*
 * Compose content lambda for the camera scan screen's silhouette warning dialog. It holds the
 * warning UI, two snapshot maps of captured data and five mutable states, and forwards all of
 * them, with the Composer and flags, to silhouetteWarningDialogContent. These are the objects the
 * screen itself owns, so changes made by the dialog content are observed by the screen and
 * recompose wherever they are read.
 */
package com.melrotor.android.ui.screens;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.snapshots.SnapshotStateMap;

import kotlin.jvm.functions.Function2;

public final class CameraScanContent implements Function2 {
    public final SilhouetteWarningUi warningUi;
    public final MutableState silhouetteWarning;
    public final MutableState current;
    public final MutableState submitted;
    /**
     * Both maps are SnapshotStateMaps, so insertions and removals made by the dialog are tracked
     * by Compose just like MutableState writes.
     */
    public final SnapshotStateMap captured;
    public final SnapshotStateMap capturedGeometry;
    public final MutableState captureInProgress;
    public final MutableState cameraError;

    /**
     * The maps come second and third here but fifth and sixth in the forwarded call. Keep the two
     * orders in mind when editing, since each MutableState argument could be swapped without a
     * type error.
     */
    public CameraScanContent(SilhouetteWarningUi warningUi, SnapshotStateMap captured, SnapshotStateMap capturedGeometry, MutableState silhouetteWarning, MutableState current, MutableState submitted, MutableState captureInProgress, MutableState cameraError) {
        this.warningUi = warningUi;
        this.silhouetteWarning = silhouetteWarning;
        this.current = current;
        this.submitted = submitted;
        this.captured = captured;
        this.capturedGeometry = capturedGeometry;
        this.captureInProgress = captureInProgress;
        this.cameraError = cameraError;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int i = ((Integer) obj2).intValue();
        CameraScanScreenKt.silhouetteWarningDialogContent(this.warningUi, this.silhouetteWarning, this.current, this.submitted, this.captured, this.capturedGeometry, this.captureInProgress, this.cameraError, composer, i);
        return kotlin.Unit.INSTANCE;
    }
}
