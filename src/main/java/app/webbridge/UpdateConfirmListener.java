/*
 * Dialog button handler whose owner type depends on kind. Kind 0 installs the update using the
 * owner's helper context, and any other kind just cancels the dialog, as the Save As Cancel button
 * does.
 */
package app.webbridge;

import android.content.DialogInterface;

import support.UpdateHelper;

public final class UpdateConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;

    public UpdateConfirmListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        switch (kind) {
            case 0:
                // Precondition: owner must be a support.NotificationTask whose helper is an
                // UpdateHelper, or the casts throw ClassCastException.
                UpdateHelper.installUpdate(((UpdateHelper) ((support.NotificationTask) owner).helper).context);
                return;
            default:
                di.cancel();
                return;
        }
    }
}
