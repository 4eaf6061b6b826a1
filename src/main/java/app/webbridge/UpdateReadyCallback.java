/*
 * Receives a downloaded update. Kind 0 applies it at once. Other kinds record it as the pending
 * update and notify the page, and MainActivityActionTask kind 0 later reads that pending state.
 */
package app.webbridge;

import android.webkit.WebView;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import support.UpdateHelper;

import java.io.File;

public final class UpdateReadyCallback implements UpdateCallback {
    public final int kind;
    public final MainActivity activity;

    public UpdateReadyCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onUpdateDownloaded(File file, String version) {
        switch (kind) {
            case 0:
                new UpdateHelper(activity).applyUpdate(activity.webView, file, version);
                return;
            default:
                String authority = activity.getPackageName() + ".provider";
                WebView wv = activity.webView;
                // A missing or empty file is ignored, and any earlier pending update stays in
                // place.
                if (file == null || !file.exists() || file.length() == 0) return;
                UpdateHelper.pendingFile = file;
                UpdateHelper.pendingVersion = version;
                // The pending update is recorded even without a WebView. Only the page
                // notification is skipped.
                if (wv == null) return;
                String vd = UpdateHelper.formatVersion(version);
                // The page gets an update-available body class, a data-update-version attribute
                // holding the formatted version, and a call to window.scpUpdateAvailable if it is
                // defined. The try/catch keeps script errors inside the page.
                String script = "(function(){"
                        + "  try {"
                        + "    document.body.classList.add('update-available');"
                        + "    document.body.setAttribute('data-update-version', '" + vd + "');"
                        + "    if (typeof window.scpUpdateAvailable === 'function') window.scpUpdateAvailable('" + vd + "');"
                        + "  } catch(e){}"
                        + "})();";
                // evaluateJavascript must run on the UI thread, and this callback may arrive on
                // the checker thread, so the script is posted there.
                activity.runOnUiThread(new EvalScriptTask(wv, script, 1));
                return;
        }
    }
}
