/*
 * Long-press handler that opens the unlock prompt. With a WebView it injects JavaScript that shows
 * a password dialog in the page and passes the entry to the Android bridge; otherwise it opens the
 * activity's native dialog. It always returns true, consuming the long click.
 */
package app.webbridge;

import android.view.View;
import android.webkit.WebView;

import com.flashsolutions.billiardsscorepoints.MainActivity;

public final class UnlockLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public UnlockLongClickListener(MainActivity activity) { this.activity = activity; }
    @Override public final boolean onLongClick(View v) {
        WebView webView = activity.webView;
        if (webView != null) {
            // When Swal is missing, the script calls Android.showUnlockNative only if that bridge
            // method exists; tryUnlock runs only when the dialog is confirmed with a non-empty
            // value.
            String js =
                "(function(){"
                + "if (typeof Swal === 'undefined') { "
                + " if (window.Android && Android.showUnlockNative) Android.showUnlockNative(); return;"
                + "}"
                + "Swal.fire({"
                + "  title: 'Sblocca tablet',"
                + "  html: 'Inserisci il <b>PIN di sblocco</b> o la <b>password del circolo</b>.',"
                + "  input: 'password',"
                + "  inputAttributes: { autocorrect: 'off', autocomplete: 'off', autocapitalize: 'off' },"
                + "  showCancelButton: true,"
                + "  confirmButtonText: 'SBLOCCA',"
                + "  cancelButtonText: 'ANNULLA',"
                + "  allowOutsideClick: false,"
                + "  allowEscapeKey: false"
                + "}).then(function(r){"
                + "  if (r.isConfirmed && r.value) Android.tryUnlock(r.value);"
                + "});"
                + "})();";
            webView.evaluateJavascript(js, null);
        } else {
            activity.showUnlockDialog();
        }
        return true;
    }
}
