/*
 * Runnable that evaluates a script in a WebView on the UI thread and discards the result, since no
 * callback is passed. Both kinds run the same call.
 */
package app.webbridge;

import android.webkit.WebView;

public final class EvalScriptTask implements Runnable {
    public final int kind;
    public final WebView webView;
    public final String script;

    public EvalScriptTask(WebView webView, String script, int kind) {
        this.kind = kind;
        this.webView = webView;
        this.script = script;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                webView.evaluateJavascript(script, null);
                return;
            default:
                webView.evaluateJavascript(script, null);
                return;
        }
    }
}
