/*
 * Hosts the app's single WebView, wiring the page client, the Android JavaScript bridge, the
 * long-press unlock and the kiosk lock. onCreate restores kiosk mode from the kioskArmed
 * preference, picks the online page or the bundled offline page, and starts a background update
 * check. Kiosk state lives in kioskActive and backGuardCallback, which enterKioskMode and
 * exitKioskMode always change together; checkUnlockPin compares a typed value against the two
 * stored hashes.
 */
package com.flashsolutions.billiardsscorepoints;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.webbridge.JsBridge;
import app.webbridge.MainWebViewClient;
import app.webbridge.SystemUiVisibilityListener;
import app.webbridge.UnlockDialogClickListener;
import app.webbridge.UnlockLongClickListener;
import app.webbridge.UpdateCheckTask;
import app.webbridge.UpdateReadyCallback;

import update.UpdateService;

public class MainActivity extends ComponentActivity {
    public static final String MAIN_URL = "https://cuehall.example/dev/app/main.php";
    public static boolean sAppActive;

    public boolean finishOnBack;
    public boolean kioskActive;
    public OnBackPressedCallback backGuardCallback;
    public WebView webView;
    public SharedPreferences prefs;
    public long launchTimeMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchTimeMillis = System.currentTimeMillis();
        // The same preferences file that saveLastEngine writes, so prefs sees that value too.
        prefs = getSharedPreferences("com.flashsolutions.billiardsscorepoints", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new MainWebViewClient(this));
        // The page calls into JsBridge under the name Android, as in Android.tryUnlock.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.setOnLongClickListener(new UnlockLongClickListener(this));
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
        // Mentre il kiosk e' attivo il tasto indietro non esce dall'app
        backGuardCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
            }
        };
        // Must be registered before the kioskArmed check, because enterKioskMode enables this
        // callback and would otherwise hit null.
        getOnBackPressedDispatcher().addCallback(this, backGuardCallback);
        if (prefs.getBoolean("kioskArmed", false)) {
            enterKioskMode();
        }
        // The mode lives in a separate app_mode file and defaults to online.
        String mode = getSharedPreferences("app_mode", Context.MODE_PRIVATE).getString("mode", "online");
        // Either an offline mode or no connected network sends the WebView to the bundled offline
        // page.
        webView.loadUrl("offline".equals(mode) || !isNetworkAvailable(this) ? getOfflineUrl() : MAIN_URL);
        // The thread name is what the tests join on to wait for the check, so renaming it breaks
        // them.
        new Thread(new UpdateCheckTask(new UpdateService(this, 1), false, null, new UpdateReadyCallback(this, 1)),
                "scp-update-checker").start();
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            // Any failure, such as a missing permission, counts as offline.
            return false;
        }
    }

    public static void saveLastEngine(Context context, String engine) {
        context.getSharedPreferences("com.flashsolutions.billiardsscorepoints", Context.MODE_PRIVATE)
                .edit().putString("lastEngine", engine).apply();
    }

    public String getOfflineUrl() {
        return "file:///android_asset/offline.html";
    }

    /**
     * A refused lock task is ignored, so the flag, the back guard and hidden bars still apply
     * without it.
     */
    public void enterKioskMode() {
        try {
            startLockTask();
        } catch (Exception ignored) {
        }
        kioskActive = true;
        backGuardCallback.setEnabled(true);
        hideSystemBars();
    }

    public void hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Bars may reappear briefly on a swipe; SystemUiVisibilityListener then schedules a
        // re-hide while kiosk is active.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Undoes enterKioskMode step by step: lock task, flag, back guard, then bars.
     */
    public void exitKioskMode() {
        try {
            stopLockTask();
        } catch (Exception ignored) {
        }
        kioskActive = false;
        backGuardCallback.setEnabled(false);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                .show(WindowInsetsCompat.Type.systemBars());
    }

    public boolean checkUnlockPin(String password) {
        try {
            String hash = JsBridge.sha256Hex(password);
            // A missing stored hash is null, so equals fails and that slot never matches; either
            // the user PIN or the club unlock password unlocks.
            return hash.equals(prefs.getString("userPinHash", null))
                    || hash.equals(prefs.getString("kioskUnlockHash", null));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * ANNULLA only closes the dialog; SBLOCCA passes the typed text to UnlockDialogClickListener,
     * which does the check.
     */
    public void showUnlockDialog() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("PIN o password del circolo");
        new AlertDialog.Builder(this)
                .setTitle("Sblocca tablet")
                .setView(input)
                .setPositiveButton("SBLOCCA", new UnlockDialogClickListener(this, input))
                .setNegativeButton("ANNULLA", null)
                .show();
    }
}
