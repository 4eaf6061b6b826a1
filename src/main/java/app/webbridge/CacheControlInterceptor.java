package app.webbridge;

import h1.c0_2;
import h1.h0_2;
import h1.i0_2;
import h1.y_2;

import java.io.IOException;

/**
 * Sostituisce gli header di cache delle risposte ricevute dal server
 * con una cache pubblica di 7 giorni.
 */
public final class CacheControlInterceptor implements c0_2 {
    @Override
    public final i0_2 a(m1.f_2 chain) throws IOException {
        i0_2 response = chain.b(chain.e);
        h0_2 newResponse = new h0_2(response);
        newResponse.f.e("Pragma");
        newResponse.f.e("Expires");
        y_2 headers = newResponse.f;
        h1.o_2.d("Cache-Control");
        h1.o_2.e("public, max-age=" + 604800, "Cache-Control");
        headers.e("Cache-Control");
        headers.b("Cache-Control", "public, max-age=" + 604800);
        return newResponse.a();
    }
}
