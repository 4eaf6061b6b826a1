/*
 * Hands a deferred UI step to MainActivity as a Runnable, dispatched on kind when run on the main
 * thread. Each branch reaches the activity through a different owner class, so whoever builds the
 * task must pair the kind with the matching owner.
 */
package app.webbridge;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.flashsolutions.billiardsscorepoints.MainActivity;
import com.flashsolutions.billiardsscorepoints.R;

/** The app's own delayed actions on MainActivity, chosen by kind. */
public final class UiActionTask implements Runnable {
    public final int kind;
    /**
     * Must be a MainActivityActionTask for kind 7, a MainWebViewClient for 8, a
     * SystemUiVisibilityListener for 9 and an UnlockDialogClickListener for any other kind; a
     * mismatch throws ClassCastException inside run.
     */
    public final Object owner;

    public UiActionTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7:
                Toast.makeText(((MainActivityActionTask) owner).activity,
                        "Nessun aggiornamento disponibile", Toast.LENGTH_SHORT).show();
                return;
            case 8:
                View splash = ((MainWebViewClient) owner).activity.findViewById(R.id.splash);
                // A layout without the splash view gives null here, which is skipped.
                if (splash != null) splash.setVisibility(View.GONE);
                return;
            case 9:
                MainActivity activity = ((SystemUiVisibilityListener) owner).activity;
                // Re-hides only while kiosk is on, so bars the user brings back after unlocking
                // stay visible.
                if (activity.kioskActive) activity.hideSystemBars();
                return;
            default:
                MainActivity a = ((UnlockDialogClickListener) owner).activity;
                // After the neutral button sets homePromptDismissed, this returns early and no
                // prompt is ever shown again.
                if (a.prefs.getBoolean("homePromptDismissed", false)) return;
                new AlertDialog.Builder(a)
                        .setTitle("App come Home")
                        .setMessage("Vuoi impostare questa app come app Home del tablet?")
                        .setNegativeButton("Annulla", new HomePromptClickListener(a, 0))
                        .setNeutralButton("Non chiedere piu'", new HomePromptClickListener(a, 1))
                        .setPositiveButton("Apri impostazioni", new HomePromptClickListener(a, 2))
                        .show();
                return;
        }
    }
}
