/*
 * Starts the app for Robolectric tests as a fresh MainActivity, reaches its JavaScript bridge,
 * drains the main looper, and runs the club server as a separate Java process. It also waits for
 * the scp-update-checker threads, builds minimal APKs with aapt, clears FileProvider's cached
 * roots and fakes WebView requests.
 */
package app.webbridge;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import androidx.core.content.FileProvider;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/** Test helpers: the app started as its launcher does, and the stand-in club server run as its own process. */
final class AppHost {
    /**
     * At most one server runs, since startServer stops the previous one first.
     */
    static Process server;

    static {
        // The JVM's trust store (argLine) must hold the server's key before the app's first HTTPS call.
        try {
            // Once the trust store file exists the server is not started here on later runs.
            if (!new File("target/stub/trust.jks").exists()) {
                startServer(new File("target"));
                stopServer();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static MainActivity start() {
        // setup runs the full create-start-resume path, so each call is a new launch that sees the
        // preferences earlier calls wrote within the same test.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static JsBridge bridge(MainActivity activity) {
        // The object onCreate registered under the name Android.
        return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    static void idle() {
        // Runs the tasks already queued on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's background update checks to end, then runs what they posted. */
    static void finishUpdateChecks() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits up to 20 seconds per checker thread, matched by the name onCreate gives it,
            // then runs what it posted.
            if (t.getName().equals("scp-update-checker")) t.join(20000);
        }
        idle();
    }

    static void startServer(File apkFolder) throws Exception {
        stopServer();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ClubServer.java",
                apkFolder.getPath(), "target/stub").redirectErrorStream(true).start();
        // The server's first output line must be ready; any other line, or null if it exits first,
        // fails the start, and with stderr merged an error message shows up in that failure.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (!"ready".equals(line)) throw new IllegalStateException("club server: " + line);
    }

    static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            // Waiting for the exit keeps the old process from overlapping the next start.
            server.waitFor();
            server = null;
        }
    }

    /** A real (resource-only) APK of this app with the given version, made by aapt. */
    static File apk(File folder, int versionCode, String versionName) throws Exception {
        File manifest = new File(folder, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.flashsolutions.billiardsscorepoints\" android:versionCode=\"" + versionCode
                + "\" android:versionName=\"" + versionName + "\"/>");
        File apk = new File(folder, "app-" + versionCode + ".apk");
        // Packages only the manifest against the framework resources; versionCode 5 gives
        // app-5.apk, and a nonzero exit throws.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        manifest.delete();
        return apk;
    }

    /** FileProvider keeps its roots across tests, while each test gets new folders. */
    static void forgetFileProviderRoots() throws Exception {
        // Reads the library's private cache by field name, so it depends on that name staying
        // sCache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A GET with no headers, not a redirect and no gesture; only the URL and the main-frame
        // flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
