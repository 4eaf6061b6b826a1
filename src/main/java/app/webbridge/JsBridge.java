/*
 * Object exposed to a WebView's JavaScript. Its @JavascriptInterface methods are called off the UI
 * thread, so anything that touches views or the activity is wrapped in a Runnable and posted with
 * runOnUiThread. Simple state is kept in SharedPreferences and returned to the page as strings:
 * the device id, PIN hash, kiosk flags, unlock hash, offline state and app mode. For these
 * strings, an empty value means absent or failed, and "1" means yes. Methods that need a
 * MainActivity return silently for any other context.
 */
package app.webbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import common.NotificationHelper;

import support.UpdateHelper;
import support.SaveBlobClickListener;

import tasks.TryUnlockTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.regex.Pattern;

public final class JsBridge {
    /**
     * May be a MainActivity, another Activity or a plain Context, and several methods branch on
     * which one it is.
     */
    public final Context context;

    public JsBridge(Context c) {
        context = c;
    }

    /**
     * Decodes Base64 data and writes it into the public Downloads folder under fileName. It then
     * posts a notification that opens the file, and shows a toast. mimeType must contain a slash:
     * for example, "application/pdf" yields "pdf", which is mapped back to a MIME type for the
     * viewer intent.
     */
    public static void saveBase64File(JsBridge ma, String base64, String mimeType, String fileName)
            throws IOException {
        String[] typetype = mimeType.split("/");
        String type = typetype[1];
        // Only a prefix matching this exact MIME type is stripped. For example,
        // "data:image/png;base64,AAA" with image/png becomes "AAA", while any other prefix stays
        // and goes to the decoder.
        String dataPureBase64 = base64.replaceFirst("^data:" + Pattern.quote(mimeType) + ";base64,", "");
        byte[] bytes = Base64.decode(dataPureBase64, Base64.DEFAULT);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(downloads + "/" + fileName);
        String downloadsPath = downloads.getCanonicalPath();
        // Canonical paths resolve "..", so a name such as "../x" lands outside Downloads and is
        // refused with an IOException. The trailing separator stops a sibling such as "Downloads2"
        // from passing the prefix test.
        if (!file.getCanonicalPath().startsWith(downloadsPath.endsWith(File.separator)
                ? downloadsPath : downloadsPath + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        // append=false overwrites an existing file of the same name.
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(bytes);
            out.flush();
        }
        Context context = ma.context;
        if (file.exists()) {
            Intent target = new Intent();
            target.setAction(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared by the app, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            // i serves as both the request code and the notification id. Each new download
            // therefore replaces the previous notification, and FLAG_CANCEL_CURRENT replaces its
            // pending intent.
            int i = 1;
            target.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(type));
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, i, target,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            int SDK_INT = Build.VERSION.SDK_INT;
            String completee = "Download Complete";
            // From API 26 a notification needs a channel, so NotificationHelper's channel is
            // registered before notify.
            if (SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = NotificationHelper.createChannel();
                Notification notification = NotificationHelper.configure(NotificationHelper.createBuilder(context)
                        .setContentTitle(completee)
                        .setContentText(fileName).setContentIntent(pendingIntent))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build();
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(mChannel);
                    notificationManager.notify(i, notification);
                }
            } else {
                // The pre-O path builds the notification by hand. The channel id is ignored below
                // API 26.
                androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, "MYCHANNEL");
                CharSequence CS2 = "Download Complete";
                CharSequence title;
                // Title and text are capped at 5 * 1024 = 5120 characters. A longer fileName is
                // cut to its first 5120 characters, and a null one passes through unchanged.
                int Len5K = 5 * 1024;
                if (CS2.length() > Len5K) {
                    title = CS2.subSequence(0, Len5K);
                } else {
                    title = CS2;
                }
                builder.setContentTitle(title);
                CharSequence text;
                if (fileName != null && fileName.length() > Len5K) {
                    text = fileName.subSequence(0, Len5K);
                } else {
                    text = fileName;
                }
                builder.setContentText(text);
                Notification notification = builder.build();
                // DEFAULT_ALL turns on the default sound, vibration and lights.
                notification.defaults = Notification.DEFAULT_ALL;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                long when = System.currentTimeMillis();
                notification.when = when;
                int icon = android.R.drawable.sym_action_chat;
                notification.icon = icon;
                if (notificationManager != null) {
                    notificationManager.notify(i, notification);
                    final NotificationManager manager = notificationManager;
                    int time = 1000;
                    {
                        // new Handler() binds to the calling thread's looper, so this path needs a
                        // looper thread. One second later, NotificationTask kind 6 runs with the
                        // manager.
                        Handler h = new Handler();
                        Runnable r = new support.NotificationTask(ma, 6, manager);
                        h.postDelayed(r, time);
                    }
                }
            }
        }
        // Shown even if the file is missing after the write, in which case no notification was
        // posted.
        Toast.makeText(context, "Download Completed.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters. "%02x" keeps leading
     * zeros, so byte 0x0a becomes "0a" rather than "a".
     */
    public static String sha256Hex(final String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder(2 * hash.length);
        for (byte b : hash) {
            hex.append(String.format("%02x", Byte.valueOf(b)));
        }
        return hex.toString();
    }

    @android.webkit.JavascriptInterface
    public void _fallbackUpdate(String message) {
        Context ctx = context;
        if (ctx instanceof Activity) {
            ((Activity) ctx).runOnUiThread(new MessageDisplayTask(this, message, 0));
        } else {
            new UpdateHelper(ctx).showMessage(message);
        }
    }

    @android.webkit.JavascriptInterface
    public String appVersionCode() {
        return String.valueOf(65400);
    }

    @android.webkit.JavascriptInterface
    public String appVersionName() {
        return "6.54";
    }

    @android.webkit.JavascriptInterface
    public void checkForUpdate() {
        if (!(context instanceof MainActivity)) return;
        MainActivity a = (MainActivity) context;
        a.runOnUiThread(new MainActivityActionTask(a, 0));
    }

    @android.webkit.JavascriptInterface
    public void closeApp() {
        if (context instanceof MainActivity) {
            MainActivity a = (MainActivity) context;
            a.runOnUiThread(new MainActivityActionTask(a, 4));
        } else if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new CloseOrInstallTask(this, 1));
        }
    }

    @android.webkit.JavascriptInterface
    public String deviceId() {
        try {
            final SharedPreferences prefs = context.getSharedPreferences(
                    "com.flashsolutions.billiardsscorepoints", Context.MODE_PRIVATE);
            String key = "deviceUuid";
            String v = prefs.getString(key, "");
            if (v == null || v.isEmpty()) {
                v = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, v).apply();
            }
            return v;
        } catch (Exception e) {
            return "";
        }
    }

    @android.webkit.JavascriptInterface
    public String deviceModel() {
        try {
            return (Build.MANUFACTURER + " " + Build.MODEL).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * JavaScript calls arrive off the UI thread, so the method re-posts itself to the main looper.
     * The second call passes the check and builds the dialog.
     */
    @android.webkit.JavascriptInterface
    public void getBase64FromBlobData(String base64Data, String fileType) {
        Context ctx = context;
        if (Looper.myLooper() != ctx.getMainLooper()) {
            new Handler(ctx.getMainLooper()).post(() -> getBase64FromBlobData(base64Data, fileType));
            return;
        }
        // OK hands the data, the type and the EditText to SaveBlobClickListener, which reads the
        // name at click time. Cancel uses UpdateConfirmListener's default branch, which only
        // cancels.
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle("Save As");
        EditText fileName = new EditText(ctx);
        {
            int inputType = InputType.TYPE_CLASS_TEXT;
            fileName.setInputType(inputType);
        }
        alert.setView(fileName);
        {
            int type = 1;
            SaveBlobClickListener click = new SaveBlobClickListener(this, base64Data, fileType, fileName, type);
            alert.setPositiveButton("OK", click);
            {
                int which = 1;
                UpdateConfirmListener cancelmaAsInput = new UpdateConfirmListener(which, this);
                alert.setNegativeButton("Cancel", cancelmaAsInput);
            }
        }
        alert.show();
    }

    @android.webkit.JavascriptInterface
    public String getOfflineState() {
        try {
            return context.getSharedPreferences("offline_state", Context.MODE_PRIVATE)
                    .getString("state_json", "");
        } catch (Exception e) {
            return "";
        }
    }

    @android.webkit.JavascriptInterface
    public void goOfflineAsset() {
        Context ctx = context;
        try {
            SharedPreferences sp = ctx.getSharedPreferences("app_mode", Context.MODE_PRIVATE);
            String key = "mode";
            String value = "offline";
            sp.edit().putString(key, value).apply();
        } catch (Exception ignored) {
        }
        if (ctx instanceof MainActivity) {
            MainActivity a = (MainActivity) ctx;
            a.runOnUiThread(new MainActivityActionTask(a, 3));
        }
    }

    @android.webkit.JavascriptInterface
    public void installUpdate() {
        final int kind = 0;
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new CloseOrInstallTask(this, kind));
        } else {
            UpdateHelper.installUpdate(context);
        }
    }

    @android.webkit.JavascriptInterface
    public void markKioskArmed() {
        Context ctx = context;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.flashsolutions.billiardsscorepoints", Context.MODE_PRIVATE);
            String key = "kioskArmed";
            boolean armed = p.getBoolean(key, false);
            if (!armed) {
                p.edit().putBoolean(key, true).apply();
                if (ctx instanceof Activity) {
                    ((Activity) ctx).runOnUiThread(new MessageDisplayTask(this, "App bloccata", 1));
                }
            }
        } catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public String needsPinSetup() {
        try {
            SharedPreferences sp = context.getSharedPreferences("com.flashsolutions.billiardsscorepoints", Context.MODE_PRIVATE);
            String key = "pinSetupDone";
            if (sp.getBoolean(key, false)) return "";
            String hash = sp.getString("userPinHash", "");
            if (hash != null && hash.length() > 0) return "";
            return "1";
        } catch (Exception e) {
            return "";
        }
    }

    @android.webkit.JavascriptInterface
    public void requestSleep() {
        if (!(context instanceof Activity)) return;
        Activity a = (Activity) context;
        a.runOnUiThread(new ScreenBrightnessTask(a, 0));
    }

    @android.webkit.JavascriptInterface
    public void resetUserPin() {
        try {
            SharedPreferences sp = context.getSharedPreferences("com.flashsolutions.billiardsscorepoints", Context.MODE_PRIVATE);
            sp.edit().remove("userPinHash").putBoolean("pinSetupDone", false).apply();
        } catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void saveOfflineState(String json) {
        if (json == null) return;
        try {
            context.getSharedPreferences("offline_state", Context.MODE_PRIVATE)
                    .edit().putString("state_json", json).apply();
        } catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void setEngine(String engine) {
        if (engine == null) return;
        if (!"b".equals(engine) && !"p".equals(engine)) return;
        try {
            MainActivity.saveLastEngine(context, engine);
        } catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void setMode(String mode) {
        if (mode == null) return;
        if (!"online".equals(mode) && !"offline".equals(mode)) return;
        try {
            context.getSharedPreferences("app_mode", Context.MODE_PRIVATE)
                    .edit().putString("mode", mode).apply();
        } catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public void setUnlockPassword(String password) {
        Context ctx = context;
        if (password == null) return;
        try {
            String hash = sha256Hex(password);
            SharedPreferences prefs = ctx.getSharedPreferences("com.flashsolutions.billiardsscorepoints", Context.MODE_PRIVATE);
            boolean alreadyArmed = prefs.getBoolean("kioskArmed", false);
            prefs.edit()
                    .putString("kioskUnlockHash", hash)
                    .putBoolean("kioskArmed", true)
                    .apply();
            if (!alreadyArmed && ctx instanceof Activity) {
                ((Activity) ctx).runOnUiThread(new MessageDisplayTask(this, "App bloccata", 1));
            }
        } catch (Exception ignored) {
        }
    }

    @android.webkit.JavascriptInterface
    public String setUserPin(String pin) {
        try {
            String p = pin;
            if (p == null || !p.matches("\\d{4,6}")) return "";
            context.getSharedPreferences("com.flashsolutions.billiardsscorepoints", Context.MODE_PRIVATE)
                    .edit()
                    .putString("userPinHash", sha256Hex(p))
                    .putBoolean("pinSetupDone", true)
                    .apply();
            return "1";
        } catch (Exception e) {
            return "";
        }
    }

    @android.webkit.JavascriptInterface
    public void showSetPinNative() {
        if (!(context instanceof MainActivity)) return;
        MainActivity a = (MainActivity) context;
        a.runOnUiThread(new MainActivityActionTask(a, 2));
    }

    @android.webkit.JavascriptInterface
    public void showUnlockNative() {
        if (!(context instanceof MainActivity)) return;
        MainActivity a = (MainActivity) context;
        a.runOnUiThread(new MainActivityActionTask(a, 1));
    }

    @android.webkit.JavascriptInterface
    public void tryUnlock(String password) {
        if (!(context instanceof MainActivity)) return;
        MainActivity a = (MainActivity) context;
        android.app.Activity host = a;
        host.runOnUiThread(new TryUnlockTask(this, a, password, 3));
    }

    @android.webkit.JavascriptInterface
    public void updateApp() {
        checkForUpdate();
    }

    @android.webkit.JavascriptInterface
    public void wakeUp() {
        if (!(context instanceof Activity)) return;
        Activity a = (Activity) context;
        a.runOnUiThread(new ScreenBrightnessTask(a, 1));
    }

}
