package app.webbridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import h1.c0_2;
import h1.g0_2;
import h1.i0_2;

import i.w_2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Gestisce la connettività:
 * - Se ONLINE: esegue la richiesta normalmente.
 * - Se OFFLINE o FALLITO: serve i dati dalla cache locale (max 30 giorni).
 */
public final class NetworkCacheInterceptor implements c0_2 {
    public final Context context;
    public NetworkCacheInterceptor(Context context) { this.context = context; }
    @Override
    public final i0_2 a(m1.f_2 chain) throws IOException {
        Context appCtx = context;
        boolean isNetworkAvailable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    isNetworkAvailable = true;
                }
            }
        } catch (Exception ignored) {}

        w_2 request = chain.e;
        h1.j_2 cacheControl;
        g0_2 requestBuilder;

        if (!isNetworkAvailable) {
            // Modalità OFFLINE: usa solo la cache disponibile (max 30 giorni)
            h1.i_2 cacheBuilder = new h1.i_2();
            cacheBuilder.b = true;
            cacheBuilder.b(2_592_000, TimeUnit.SECONDS);
            cacheControl = cacheBuilder.a();
            requestBuilder = new g0_2(request);
        } else {
            try {
                return chain.b(request);
            } catch (IOException e) {
                // online ma fallito -> cache
                h1.i_2 cacheBuilder = new h1.i_2();
                cacheBuilder.b = true;
                cacheBuilder.b(2_592_000, TimeUnit.SECONDS);
                cacheControl = cacheBuilder.a();
                requestBuilder = new g0_2(request);
            }
        }
        requestBuilder.b(cacheControl);
        return chain.b(requestBuilder.a());
    }
}
