/*
 * Lets the WebView's GET requests go through one shared OkHttp client with a disk cache, turning
 * OkHttp responses into WebResourceResponse objects, and records the subscription flags in the
 * activity's preferences. A null return from interceptRequest means the request was not handled
 * here.
 */
package app.webbridge;

import android.webkit.WebResourceResponse;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Serve le richieste GET della WebView tramite OkHttp con cache su disco,
 * e conserva lo stato dell'abbonamento.
 */
public final class WebViewSupport {
    /**
     * One client for the process; it is rebuilt by client() whenever the cache folder changes.
     */
    private static OkHttpClient client;

    private static synchronized OkHttpClient client(MainActivity activity) {
        File dir = new File(activity.getCacheDir(), "web_cache");
        // A second activity whose cache folder differs gets a fresh client bound to that folder,
        // with a 50 MiB (52,428,800 byte) cap; the application interceptor runs once per call, the
        // network interceptor only when the network is actually hit.
        if (client == null || !client.cache().directory().equals(dir)) {
            client = new OkHttpClient.Builder()
                    .cache(new Cache(dir, 50L * 1024 * 1024))
                    .addInterceptor(new NetworkCacheInterceptor(activity.getApplicationContext()))
                    .addNetworkInterceptor(new CacheControlInterceptor())
                    .build();
        }
        return client;
    }

    public static WebResourceResponse interceptRequest(MainActivity activity, String url, String method,
                                                       Map<String, String> headers) {
        // Non-GET methods and schemes other than http and https (file, data, about) fall through
        // with null.
        if (url == null || !"GET".equalsIgnoreCase(method)
                || !(url.startsWith("https://") || url.startsWith("http://"))) {
            return null;
        }
        Request.Builder request = new Request.Builder().url(url);
        if (headers != null) {
            // header replaces any earlier value, so a repeated name keeps only its last entry.
            for (Map.Entry<String, String> h : headers.entrySet()) request.header(h.getKey(), h.getValue());
        }
        try {
            Response response = client(activity).newCall(request.build()).execute();
            MediaType type = response.body().contentType();
            // Without a content type the response is reported as text/html with no charset.
            Charset charset = type == null ? null : type.charset();
            Map<String, String> responseHeaders = new HashMap<>();
            // response.header gives the last value for a name, so repeated headers collapse to one
            // entry.
            for (String name : response.headers().names()) responseHeaders.put(name, response.header(name));
            return new WebResourceResponse(type == null ? "text/html" : type.type() + "/" + type.subtype(),
                    charset == null ? null : charset.name(), response.code(),
                    response.message().isEmpty() ? "OK" : response.message(), responseHeaders,
                    response.body().byteStream());
        } catch (Exception e) {
            // Any network or parsing failure yields null rather than an error page.
            return null;
        }
    }

    /** Stato dell'abbonamento, deciso solo dalle pagine del circolo. */
    public static void setExpired(MainActivity activity, boolean expired, String reason) {
        // When not expired the reason is written as null, which removes the stored key.
        activity.prefs.edit()
                .putBoolean("subscriptionExpired", expired)
                .putString("subscriptionExpiredReason", expired ? reason : null)
                .apply();
    }
}
