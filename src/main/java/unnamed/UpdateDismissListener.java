/*
 * Passes each dismissed dialog to the update checker's static onUpdateDialogDismissed.
 */
package unnamed;

import android.content.DialogInterface;

import com.melrotor.android.MelroTorUpdateChecker;

public final class UpdateDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
        MelroTorUpdateChecker.onUpdateDialogDismissed(dialog);
    }
}
