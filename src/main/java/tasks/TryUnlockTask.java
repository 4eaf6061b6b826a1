/*
 * Defers one of two steps as a Runnable: kind 3 replays an unlock from the page through the native
 * dialog's confirm path, any other kind hands a downloaded update to the UpdateCheckTask's
 * callback.
 */
package tasks;

import android.content.DialogInterface;
import android.widget.EditText;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import app.webbridge.UnlockDialogClickListener;
import app.webbridge.UpdateCheckTask;

import java.io.File;

public final class TryUnlockTask implements Runnable {
    public final int kind;
    public final Object owner;
    /**
     * A MainActivity for kind 3, the downloaded File otherwise; second is the typed password or
     * the version.
     */
    public final Object first;
    public final String second;

    public TryUnlockTask(Object owner, Object first, String second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                // Sblocco dalla pagina: come la conferma del dialog nativo
                MainActivity activity = (MainActivity) first;
                EditText input = new EditText(activity);
                input.setText(second == null ? "" : second);
                // A throwaway EditText carries the text, and the null dialog stands for a press of
                // the positive button, so page and dialog unlocks share one check.
                new UnlockDialogClickListener(activity, input).onClick(null, DialogInterface.BUTTON_POSITIVE);
                return;
            default:
                ((UpdateCheckTask) owner).callback.onUpdateDownloaded((File) first, second);
                return;
        }
    }
}
