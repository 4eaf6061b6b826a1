package app.webbridge;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

/**
 * Sostituisce gli header di cache delle risposte ricevute dal server
 * con una cache pubblica di 7 giorni.
 */
public final class CacheControlInterceptor implements Interceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Response.Builder newResponse = response.newBuilder();
        newResponse.removeHeader("Pragma");
        newResponse.removeHeader("Expires");
        newResponse.header("Cache-Control", "public, max-age=" + 604800);
        return newResponse.build();
    }
}
