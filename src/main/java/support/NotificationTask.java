/*
 * Runs on the main thread a step the update flow posts: kind 5 asks whether to install the
 * downloaded update, and any other kind clears notification 1.
 */
package support;

import android.app.AlertDialog;
import android.app.NotificationManager;

import app.webbridge.UpdateConfirmListener;

public final class NotificationTask implements Runnable {
    public final Object helper;
    public final int kind;
    /**
     * For kind 5 the version string to show; for other kinds the NotificationManager that owns
     * notification 1.
     */
    public final Object value;

    public NotificationTask(Object helper, int kind, Object value) {
        this.helper = helper;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            // helper must be an UpdateHelper here; the two buttons get the same task so
            // UpdateConfirmListener can reach its helper.
            case 5:
                // Chiede se installare subito l'aggiornamento scaricato
                new AlertDialog.Builder(((UpdateHelper) helper).context)
                        .setTitle("Aggiornamento disponibile")
                        .setMessage("E' pronta la versione " + UpdateHelper.formatVersion((String) value)
                                + ". Installarla ora?")
                        .setPositiveButton("Installa", new UpdateConfirmListener(0, this))
                        .setNegativeButton("Annulla", new UpdateConfirmListener(1, this))
                        .show();
                return;
            default:
                // La notifica senza canale (prima di Android 8) resta solo un avviso
                ((NotificationManager) value).cancel(1);
                return;
        }
    }
}
