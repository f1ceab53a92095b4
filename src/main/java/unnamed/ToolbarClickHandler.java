/*
 * Handles clicks for three different targets, selected by kind. Kind 0 finishes an
 * ActionModeHandle. Kind 1 serves an AlertDialogHelper's buttons. Any other kind collapses the
 * action view of the toolbar's current menu item, if there is one.
 */
package unnamed;

import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ToolbarClickHandler(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        Message message = null;
        switch (this.kind) {
            case 0:
                ((ActionModeHandle) this.target).finish();
                return;
            case 1:
                AlertDialogHelper alertDialogHelper = (AlertDialogHelper) this.target;
                // Only the negative button sends the stored button message. Message.obtain sends a
                // copy, so the stored message stays available for later clicks.
                if (view == alertDialogHelper.negativeButton) {
                    Message buttonMessage = alertDialogHelper.buttonMessage;
                    if (buttonMessage != null) {
                        message = Message.obtain(buttonMessage);
                    }
                }
                if (message != null) {
                    message.sendToTarget();
                }
                // This message is sent after every kind-1 click, whichever view was clicked.
                alertDialogHelper.weakRefHolder.obtainMessage(1, alertDialogHelper.dialogInterface).sendToTarget();
                return;
            default:
                Toolbar toolbar = (Toolbar) this.target;
                ToolbarMenuState toolbarMenuState = toolbar.G0;
                // Nothing is collapsed when either the state or its menu item is null.
                MenuItem2 menuItem = toolbarMenuState == null ? null : toolbarMenuState.menuItem;
                if (menuItem != null) {
                    menuItem.collapseActionView();
                    return;
                }
                return;
        }
    }
}
