/*
 * Holds the downloaded update and installs it through the system package installer. applyUpdate
 * stores the file and version in static fields and asks the user on the main thread; installUpdate
 * later reads those fields, so it needs no instance.
 */
package support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public final class UpdateHelper {
    /**
     * Static so installUpdate can find the file after the dialog that asked about it has gone.
     */
    public static File pendingFile;
    public static String pendingVersion;

    public final Context context;

    public UpdateHelper(Context context) {
        this.context = context;
    }

    /** The version as shown to the user, safe inside a script's string. */
    public static String formatVersion(String version) {
        // Every character outside letters, digits, dot, underscore and dash is dropped: 1.2.3'<b>
        // becomes v1.2.3b, and null becomes v.
        return "v" + (version == null ? "" : version.replaceAll("[^0-9A-Za-z._-]", ""));
    }

    public static void installUpdate(Context context) {
        File file = pendingFile;
        if (file == null || !file.exists()) {
            Toast.makeText(context, "Nessun aggiornamento da installare", Toast.LENGTH_SHORT).show();
            return;
        }
        // The authority is the package name plus .provider, the same one seen in the saved-file
        // content URIs.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK is needed when context
        // is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void applyUpdate(WebView webView, File file, String version) {
        pendingFile = file;
        pendingVersion = version;
        Runnable ask = new NotificationTask(this, 5, version);
        // Posting through the WebView moves the dialog to the main thread; without a WebView the
        // caller must already be on it.
        if (webView != null) {
            webView.post(ask);
        } else {
            ask.run();
        }
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(context)
                .setTitle("Aggiornamento")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
