/*
 * Show hook holding the activity, the PIN dialog and its two fields. On show, it swaps the
 * positive button's handler for PinSaveClickListener kind 2, which receives this object so it can
 * reach them.
 */
package app.webbridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.flashsolutions.billiardsscorepoints.MainActivity;

public final class PinDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText pinField;
    public final EditText confirmField;

    public PinDialogShowListener(MainActivity activity, AlertDialog dialog, EditText pinField, EditText confirmField) {
        this.activity = activity;
        this.dialog = dialog;
        this.pinField = pinField;
        this.confirmField = confirmField;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // getButton returns null until the dialog is shown, which is why the wiring waits for
        // onShow. A listener set on the button view itself also bypasses AlertDialog's dismiss on
        // click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new common.PinSaveClickListener(2, this));
    }
}
