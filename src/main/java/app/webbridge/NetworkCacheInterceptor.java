/*
 * Decides per request whether OkHttp goes to the network or to its cache, using
 * MainActivity.isNetworkAvailable on the stored context. Online requests pass through unchanged.
 * When offline, or when the network call throws IOException, the same request is re-sent with
 * only-if-cached and max-stale 2,592,000 seconds (30 × 86400).
 */
package app.webbridge;

import android.content.Context;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Gestisce la connettività:
 * - Se ONLINE: esegue la richiesta normalmente.
 * - Se OFFLINE o FALLITO: serve i dati dalla cache locale (max 30 giorni).
 */
public final class NetworkCacheInterceptor implements Interceptor {
    public final Context context;
    public NetworkCacheInterceptor(Context context) { this.context = context; }
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Context appCtx = context;
        boolean isNetworkAvailable = MainActivity.isNetworkAvailable(appCtx);

        Request request = chain.request();
        CacheControl cacheControl;
        Request.Builder requestBuilder;

        if (!isNetworkAvailable) {
            // Modalità OFFLINE: usa solo la cache disponibile (max 30 giorni)
            CacheControl.Builder cacheBuilder = new CacheControl.Builder();
            cacheBuilder.onlyIfCached();
            cacheBuilder.maxStale(2_592_000, TimeUnit.SECONDS);
            cacheControl = cacheBuilder.build();
            requestBuilder = request.newBuilder();
        } else {
            try {
                // A response with an error status is returned as is; only an IOException triggers
                // the cache fallback.
                return chain.proceed(request);
            } catch (IOException e) {
                // online ma fallito -> cache
                CacheControl.Builder cacheBuilder = new CacheControl.Builder();
                cacheBuilder.onlyIfCached();
                cacheBuilder.maxStale(2_592_000, TimeUnit.SECONDS);
                cacheControl = cacheBuilder.build();
                requestBuilder = request.newBuilder();
            }
        }
        requestBuilder.cacheControl(cacheControl);
        // With only-if-cached and no usable entry, OkHttp answers with a 504 response instead of
        // reaching the network.
        return chain.proceed(requestBuilder.build());
    }
}
