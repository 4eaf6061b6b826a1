/*
 * Checks the two PIN fields of the PIN setup dialog when its save button is pressed and stores the
 * PIN through JsBridge. The dialog stays open on any refusal and is dismissed only after a
 * successful save.
 */
package common;

import android.view.View;
import android.widget.Toast;

import app.webbridge.JsBridge;
import app.webbridge.PinDialogShowListener;

public final class PinSaveClickListener implements View.OnClickListener {
    public final int kind;
    public final PinDialogShowListener owner;

    public PinSaveClickListener(int kind, PinDialogShowListener owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        String pin = owner.pinField.getText().toString().trim();
        String repeat = owner.confirmField.getText().toString().trim();
        // Trimmed input must be 4 to 6 digits: 12 is refused, 123456 passes.
        if (!pin.matches("\\d{4,6}")) {
            Toast.makeText(owner.activity, "Il PIN deve avere da 4 a 6 cifre", Toast.LENGTH_SHORT).show();
        } else if (!pin.equals(repeat)) {
            Toast.makeText(owner.activity, "I due PIN non coincidono", Toast.LENGTH_SHORT).show();
        } else if ("1".equals(new JsBridge(owner.activity).setUserPin(pin))) {
            Toast.makeText(owner.activity, "PIN salvato", Toast.LENGTH_SHORT).show();
            owner.dialog.dismiss();
        }
    }
}
