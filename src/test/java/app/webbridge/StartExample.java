package app.webbridge;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * The app's start under Robolectric, its host here: starts MainActivity as the launcher does, then does
 * the WebView's part (fetches the loaded page through the app's client) and prints what the activity shows.
 * Run it with the stand-in club server up (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.start();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        System.out.println("URL loaded: " + url);
        System.out.println("Android bound: " + (shadowOf(activity.webView).getJavascriptInterface("Android") != null));
        System.out.println("kiosk on: " + activity.kioskActive);
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, AppHost.request(url, true));
        if (page == null) {
            System.out.println("page: not served by the app (WebView loads it itself)");
        } else {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            page.getData().transferTo(body);
            System.out.println("page: HTTP " + page.getStatusCode() + " " + page.getMimeType() + ": " + body);
        }
        client.onPageFinished(activity.webView, url);
    }
}
