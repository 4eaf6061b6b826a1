/*
 * Steers the activity's WebView. It records which engine page was last opened and the expired
 * state, and hides the splash no sooner than three seconds after launch. It lets WebViewSupport
 * answer requests, hands non-web links to other apps and keeps navigation on the app's own domain.
 * Load and network failures on the main frame send the view back to the main app page or to the
 * activity's offline URL. All state lives in the MainActivity it holds, whose fields and static
 * helpers every callback reads or writes.
 */
package app.webbridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import java.net.URISyntaxException;
import java.util.Map;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public MainWebViewClient(MainActivity activity) { this.activity = activity; }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Runs for every resource, so a single load while offline is enough to set finishOnBack;
        // nothing in this class clears it again.
        if (!MainActivity.isNetworkAvailable(activity)) {
            activity.finishOnBack = true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        super.onPageStarted(view, url, icon);
        if (url != null) {
            // The /p.php test runs first, so a URL containing both paths is saved as "p".
            if (url.contains("/p.php")) MainActivity.saveLastEngine(activity, "p");
            else if (url.contains("/b.php")) MainActivity.saveLastEngine(activity, "b");
        }
        if (url != null && url.contains("/scaduto.php")) {
            // The reason is "disattivato" when the URL carries disattivato=1, otherwise "scaduto".
            boolean disattivato = url.contains("disattivato=1");
            WebViewSupport.setExpired(activity, true, disattivato ? "disattivato" : "scaduto");
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(activity.webView, url);

        // Lo splash resta visibile almeno 3 secondi dall'avvio
        long elapsed = System.currentTimeMillis() - activity.launchTimeMillis;
        // Example: launched 1200 ms ago gives remaining 1800, so the task is posted 1800 ms later;
        // at 3500 ms elapsed remaining is -500 and it runs at once.
        long remaining = 3000L - elapsed;
        Runnable hideSplash = new UiActionTask(8, this);
        if (remaining > 0) {
            Handler mainHandler = new Handler(activity.getMainLooper());
            mainHandler.postDelayed(hideSplash, remaining);
        } else {
            hideSplash.run();
        }
        if (!MainActivity.sAppActive) {
            MainActivity.sAppActive = true;
        }
        // The expired state is cleared only when a /b.php page finishes loading, never from any
        // other page.
        if (url != null && url.contains("/b.php")) {
            if (!url.contains("/scaduto.php")) {
                WebViewSupport.setExpired(activity, false, null);
            }
        }


    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Called off the UI thread; any Throwable, including one from WebViewSupport, falls back
        // to the default network load, as does a null result.
        try {
            Map<String, String> headers = request.getRequestHeaders();
            String method = request.getMethod();
            String url = request.getUrl() != null ? request.getUrl().toString() : null;
            WebResourceResponse custom = WebViewSupport.interceptRequest(activity, url, method, headers);
            if (custom != null) return custom;
        } catch (Throwable ignored) {}
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every URL that is not http(s) returns true, so WebView never tries to load it; schemes
        // other than those below are dropped silently.
        if (!url.startsWith("https") && !url.startsWith("http")) {
            if (url.startsWith("mailto:")) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {}
                return true;
            }
            if (url.startsWith("tel:")) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {}
                return true;
            }
            // Tries in turn: a VIEW intent on the raw URI, then the parsed intent limited to
            // browsable activities with component and selector cleared, then the store page for
            // its package, then its browser_fallback_url.
            if (url.startsWith("intent:")) {
                try {
                    Uri uri = Uri.parse(url);
                    PackageManager pm = activity.getPackageManager();
                    Intent appIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
                    if (appIntent.resolveActivity(pm) != null) {
                        activity.startActivity(appIntent);
                        return true;
                    }

                    Intent launchIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    launchIntent.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).setSelector(null);
                    if (launchIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(launchIntent);
                        return true;
                    }

                    Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + launchIntent.getPackage()));
                    if (marketIntent.resolveActivity(pm) != null) {
                        activity.startActivity(marketIntent);
                        return true;
                    }

                    String browserFallbackUrl = launchIntent.getStringExtra("browser_fallback_url");
                    // The fallback is loaded only if the recursive call returns false, that is an
                    // http(s) URL on the app's domain; a foreign host is redirected to the main
                    // page by that call instead.
                    if (browserFallbackUrl != null && !shouldOverrideUrlLoading(view, browserFallbackUrl)) view.loadUrl(browserFallbackUrl);
                    return true;
                } catch (URISyntaxException ignored) {}
            }
            // Also reached when parsing an intent: URI throws URISyntaxException.
            return true;
        }
        try {
            String host = Uri.parse(url).getHost();
            // Accepts the bare domain or any subdomain and replaces other hosts with the main app
            // page; a null host or a parse exception lets the URL load.
            if (host != null && !host.equals("cuehall.example") && !host.endsWith(".cuehall.example")) {
                view.loadUrl("https://cuehall.example/dev/app/main.php");
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Errors on subresources are ignored.
        if (!request.isForMainFrame() || errorResponse == null) return;
        int status = errorResponse.getStatusCode();
        // Only these four statuses redirect, and never when the failing URL equals
        // MainActivity.MAIN_URL, so that URL is not reloaded by this handler.
        if ((status == 404 || status == 500 || status == 502 || status == 503)
                && !MainActivity.MAIN_URL.equals(String.valueOf(request.getUrl()))) {
            view.loadUrl("https://cuehall.example/dev/app/main.php");
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) return;

        String desc = error.getDescription() == null ? "" : error.getDescription().toString();
        // Connection failures are recognised by error code or by Chromium error text in the
        // description; a null description becomes empty so the text checks simply fail. Other
        // errors keep WebView's default behaviour.
        boolean hasError = error.getErrorCode() == ERROR_CONNECT || error.getErrorCode() == ERROR_HOST_LOOKUP
                || desc.contains("ERR_INTERNET_DISCONNECTED") || desc.contains("ERR_NAME_NOT_RESOLVED")
                || desc.contains("ADDRESS_UNREACHABLE") || desc.contains("ERR_CONNECTION_TIMED_OUT")
                || desc.contains("ERR_CONNECTION_REFUSED") || error.getErrorCode() == ERROR_TIMEOUT;
        if (hasError) {
            view.loadUrl(activity.getOfflineUrl());
        }
    }
}
