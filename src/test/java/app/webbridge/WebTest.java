package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    @After
    public void stopServer() throws Exception {
        AppHost.stopServer();
    }

    private static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.getData().transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void pageFetchedOnlineIsServedFromCacheWhenNetworkAndServerAreGone() throws Exception {
        AppHost.startServer(new File("target"));
        MainActivity activity = AppHost.start();
        MainWebViewClient client = (MainWebViewClient) shadowOf(activity.webView).getWebViewClient();
        String url = "https://cuehall.example/dev/app/b.php";
        WebResourceResponse online = client.shouldInterceptRequest(activity.webView, AppHost.request(url, true));
        assertEquals(200, online.getStatusCode());
        assertEquals("text/html", online.getMimeType());
        assertEquals("UTF-8", online.getEncoding());
        assertEquals("public, max-age=604800", online.getResponseHeaders().get("Cache-Control"));
        assertNull(online.getResponseHeaders().get("Pragma"));
        String page = body(online);

        AppHost.stopServer();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebResourceResponse offline = client.shouldInterceptRequest(activity.webView, AppHost.request(url, true));
        assertEquals(200, offline.getStatusCode());
        assertEquals(page, body(offline));
        assertEquals(activity.getOfflineUrl(), shadowOf(AppHost.start().webView).getLastLoadedUrl());
        assertNull(WebViewSupport.interceptRequest(activity, "file:///android_asset/offline.html", "GET",
                Collections.emptyMap()));
    }

    @Test
    public void navigationPolicySendsSchemesToAppsAndStraysBackToMainPage() {
        MainActivity activity = AppHost.start();
        WebView view = activity.webView;
        MainWebViewClient client = (MainWebViewClient) shadowOf(view).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:club@cuehall.example"));
        assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+390612345"));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+390612345"));
        assertTrue(client.shouldOverrideUrlLoading(view, "intent:#Intent;component="
                + "com.flashsolutions.billiardsscorepoints/.MainActivity;end"));
        assertNull(shadow.getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://x/#Intent;scheme=zxing;"
                + "S.browser_fallback_url=https%3A%2F%2Felsewhere.example%2Fx;end"));
        assertEquals(MainActivity.MAIN_URL, shadowOf(view).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=org.example.scan;"
                + "S.browser_fallback_url=https%3A%2F%2Fcuehall.example%2Fdev%2Fapp%2Fp.php;end"));
        assertEquals("https://cuehall.example/dev/app/p.php", shadowOf(view).getLastLoadedUrl());

        assertFalse(client.shouldOverrideUrlLoading(view, "https://cuehall.example/dev/app/b.php"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/x"));
        assertEquals(MainActivity.MAIN_URL, shadowOf(view).getLastLoadedUrl());
        view.loadUrl("about:blank");
        assertTrue(client.shouldOverrideUrlLoading(view, "https://notcuehall.example/x"));
        assertEquals(MainActivity.MAIN_URL, shadowOf(view).getLastLoadedUrl());

        view.loadUrl("about:blank");
        client.onReceivedHttpError(view, AppHost.request(MainActivity.MAIN_URL, true),
                new WebResourceResponse("text/html", "UTF-8", 500, "Server Error", null, null));
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        client.onReceivedHttpError(view, AppHost.request("https://cuehall.example/x.php", false),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        client.onReceivedHttpError(view, AppHost.request("https://cuehall.example/x.php", true),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertEquals(MainActivity.MAIN_URL, shadowOf(view).getLastLoadedUrl());

        client.onReceivedError(view, AppHost.request(MainActivity.MAIN_URL, true), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(activity.getOfflineUrl(), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void engineIsRememberedFromPagesAndBridge() {
        MainActivity activity = AppHost.start();
        MainWebViewClient client = (MainWebViewClient) shadowOf(activity.webView).getWebViewClient();
        client.onPageStarted(activity.webView, "https://cuehall.example/dev/app/p.php", null);
        assertEquals("p", activity.prefs.getString("lastEngine", null));
        AppHost.bridge(activity).setEngine("b");
        assertEquals("b", activity.prefs.getString("lastEngine", null));
        AppHost.bridge(activity).setEngine("x");
        assertEquals("b", activity.prefs.getString("lastEngine", null));
    }

    @Test
    public void expiryIsSetByScadutoAndClearedByLaterBPage() {
        MainActivity activity = AppHost.start();
        MainWebViewClient client = (MainWebViewClient) shadowOf(activity.webView).getWebViewClient();
        client.onPageStarted(activity.webView, "https://cuehall.example/dev/app/scaduto.php", null);
        assertTrue(activity.prefs.getBoolean("subscriptionExpired", false));
        assertEquals("scaduto", activity.prefs.getString("subscriptionExpiredReason", null));
        client.onPageStarted(activity.webView, "https://cuehall.example/dev/app/scaduto.php?disattivato=1", null);
        assertEquals("disattivato", activity.prefs.getString("subscriptionExpiredReason", null));
        client.onPageFinished(activity.webView, "https://cuehall.example/dev/app/b.php");
        assertFalse(activity.prefs.getBoolean("subscriptionExpired", true));
    }

    @Test
    public void offlineModeLoadsOfflinePageAndIsKeptForTheNextStart() {
        MainActivity activity = AppHost.start();
        JsBridge bridge = AppHost.bridge(activity);
        bridge.goOfflineAsset();
        AppHost.idle();
        assertEquals("file:///android_asset/offline.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(activity.getOfflineUrl(), shadowOf(AppHost.start().webView).getLastLoadedUrl());

        SharedPreferences mode = activity.getSharedPreferences("app_mode", Context.MODE_PRIVATE);
        bridge.setMode("online");
        bridge.setMode("sideways");
        assertEquals("online", mode.getString("mode", null));
        assertEquals(MainActivity.MAIN_URL, shadowOf(AppHost.start().webView).getLastLoadedUrl());

        bridge.saveOfflineState("{\"table\":3}");
        assertEquals("{\"table\":3}", bridge.getOfflineState());
    }
}
