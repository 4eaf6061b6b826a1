/*
 * Downloads the version JSON and the APK for UpdateCheckTask on its background thread and posts
 * anything the user sees to the main thread. Every failure is reported as null rather than thrown,
 * so callers test the result.
 */
package update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Fetches the version file and the APK for UpdateCheckTask, and talks to the user on the main thread. */
public final class UpdateService {
    /**
     * A plain client without cache, separate from the WebView's cached one.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public final Context context;
    public final int kind;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UpdateService(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    public void post(Runnable r) {
        handler.post(r);
    }

    public static JSONObject fetchJson(UpdateService service, String url) {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            // Non-2xx statuses, network errors and bodies that are not a JSON object all give
            // null; try-with-resources closes the response either way.
            if (!response.isSuccessful()) return null;
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            return null;
        }
    }

    public static File downloadFile(UpdateService service, String url, String fileName) {
        File dir = new File(service.context.getCacheDir(), "updates");
        File file = new File(dir, fileName);
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) return null;
            // The folder is created only after a successful response, so a failed request leaves
            // the disk untouched.
            dir.mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream; an existing file with the same name is
                // overwritten.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return file;
        } catch (Exception e) {
            // Removes a partly written file so a half APK is never returned.
            file.delete();
            return null;
        }
    }

    public static void showMessage(UpdateService service, String text) {
        // Toasts need the main thread, while this is called from the checker thread.
        service.post(() -> Toast.makeText(service.context, text, Toast.LENGTH_SHORT).show());
    }
}
