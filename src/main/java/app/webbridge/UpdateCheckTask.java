/*
 * Checks for an app update and downloads it when the server announces a newer build. It fetches
 * the version JSON through UpdateService and compares version_code with the built-in local code.
 * It then downloads the APK and posts a TryUnlockTask with the file and version name through
 * checker. Every early exit and any exception post onDone, while a successful download does not;
 * verbose only decides whether those outcomes show a message.
 */
package app.webbridge;

import android.util.Log;

import java.io.File;

import org.json.JSONObject;

import tasks.TryUnlockTask;
import update.UpdateService;

// ─────────────────────────────────────────────────────────────────────────────
// UpdateChecker
// ─────────────────────────────────────────────────────────────────────────────
public final class UpdateCheckTask implements Runnable {
    public final UpdateService checker;
    public final String versionUrl;
    public final boolean verbose;
    public final Runnable onDone;
    public final int localVersionCode;
    public final UpdateCallback callback;

    public UpdateCheckTask(UpdateService checker, boolean verbose, UiActionTask onDone, UpdateCallback callback) {
        this.checker = checker;
        this.versionUrl = "https://cuehall.example/app-version.json";
        this.verbose = verbose;
        this.onDone = onDone;
        // Compared against the remote version_code: a remote 65401 triggers a download saved as
        // scorepoints-v65401.apk, while 65400 or less counts as up to date.
        this.localVersionCode = 65400;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            JSONObject json = UpdateService.fetchJson(checker, versionUrl);
            if (json == null) {
                if (verbose) UpdateService.showMessage(checker, "Impossibile contattare il server aggiornamenti");
                if (onDone != null) checker.post(onDone);
                return;
            }

            // A missing version_code gives -1 and a missing apk_url gives an empty string, and
            // both end in the up-to-date branch.
            int remoteVersionCode = json.optInt("version_code", -1);
            String remoteVersion = json.optString("version_name", "");
            String apkUrl = json.optString("apk_url", "");

            Log.i("UpdateChecker", "Local vc=" + localVersionCode + " remote vc=" + remoteVersionCode + " url=" + apkUrl);

            if (remoteVersionCode <= localVersionCode || apkUrl.isEmpty()) {
                if (verbose) UpdateService.showMessage(checker, "L'app e' gia' aggiornata (v" + remoteVersion + ")");
                if (onDone != null) checker.post(onDone);
                return;
            }

            // Scarica l'APK della nuova versione
            UpdateService.showMessage(checker, "Scarico aggiornamento v" + remoteVersion + "...");
            File apkFile = UpdateService.downloadFile(checker, apkUrl, "scorepoints-v" + remoteVersionCode + ".apk");
            if (apkFile == null) {
                UpdateService.showMessage(checker, "Errore scaricamento aggiornamento");
                if (onDone != null) checker.post(onDone);
                return;
            }

            // Notifica il callback con il file scaricato
            checker.post(new TryUnlockTask(this, apkFile, remoteVersion, 4));

        } catch (Exception e) {
            Log.w("UpdateChecker", "checkAsync error: " + e.getMessage(), e);
            if (verbose) UpdateService.showMessage(checker, "Errore controllo aggiornamento");
            if (onDone != null) checker.post(onDone);
        }
    }
}
