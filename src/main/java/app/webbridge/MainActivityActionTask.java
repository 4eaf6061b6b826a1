/*
 * Runnable carrying MainActivity actions chosen by kind. 0 applies a pending update or starts a
 * background check, 1 shows the unlock dialog and 2 builds the PIN setup dialog. 3 loads the
 * offline page, and any other value closes the app after leaving lock task mode. JsBridge posts
 * these with runOnUiThread, so every branch may touch views directly.
 */
package app.webbridge;

import android.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import support.UpdateHelper;

import java.io.File;

public final class MainActivityActionTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityActionTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                File file = UpdateHelper.pendingFile;
                String version = UpdateHelper.pendingVersion;
                // UpdateHelper's static pending fields are set by UpdateReadyCallback's non-zero
                // kind. The update is applied only if the file exists with a length above zero and
                // the version is non-empty. Otherwise a fresh check starts.
                if (file != null && file.exists() && file.length() > 0 && version != null && !version.isEmpty()) {
                    // Kiosk mode is left before the update is applied, the same order that
                    // CloseOrInstallTask and MessageDisplayTask use.
                    activity.exitKioskMode();
                    new UpdateHelper(activity).applyUpdate(activity.webView, file, version);
                } else {
                    Toast.makeText(activity, "Controllo aggiornamenti...", Toast.LENGTH_SHORT).show();
                    update.UpdateService updateService = new update.UpdateService(activity, 0);
                    UpdateReadyCallback callback = new UpdateReadyCallback(activity, 0);
                    UiActionTask errorCallback = new UiActionTask(7, this);
                    // The check runs on its own named thread. Kind 0 of UpdateReadyCallback
                    // applies a downloaded update at once, and UiActionTask 7, which wraps this
                    // task, is the error path.
                    new Thread(new UpdateCheckTask(updateService, false, errorCallback, callback), "scp-update-checker").start();
                }
                return;
            case 1:
                activity.showUnlockDialog();
                return;
            case 2:
                MainActivity mainActivity = activity;
                // 16 dp in pixels, for example 32 px at density 2.0. Top padding is half of that,
                // and bottom padding is zero.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        mainActivity.getResources().getDisplayMetrics());
                LinearLayout wrap = new LinearLayout(mainActivity);
                wrap.setOrientation(LinearLayout.VERTICAL);
                wrap.setPadding(padding, padding / 2, padding, 0);
                EditText pinF = new EditText(mainActivity);
                // Numeric password input shows a number keypad and masks the digits.
                pinF.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                pinF.setHint("PIN (4-6 cifre)");
                EditText confF = new EditText(mainActivity);
                confF.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                confF.setHint("Ripeti il PIN");
                wrap.addView(pinF);
                wrap.addView(confF);
                // The positive button gets a null listener here and is rewired by
                // PinDialogShowListener after show. From then on, its click handler decides when
                // to close. setCancelable(false) stops back presses and outside taps from closing
                // the dialog.
                AlertDialog upd = new AlertDialog.Builder(mainActivity)
                        .setTitle("Imposta il PIN di sblocco")
                        .setMessage("Scegli un PIN di 4-6 cifre: ti servira' per sbloccare il tablet. In alternativa potrai sempre usare la password del circolo.")
                        .setView(wrap)
                        .setCancelable(false)
                        .setPositiveButton("Salva", null)
                        .create();
                upd.setOnShowListener(new PinDialogShowListener(mainActivity, upd, pinF, confF));
                // If showing fails, the exception is swallowed and no dialog appears.
                try {
                    upd.show();
                } catch (Exception ignored) {
                }
                return;
            case 3:
                // A null webView skips the load.
                try {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        webView.loadUrl(activity.getOfflineUrl());
                    }
                } catch (Exception ignored) {
                }
                return;
            default:
                // Lock task is stopped and kioskActive cleared, then the back guard is disabled,
                // so none of them stays active while the activity finishes.
                try {
                    activity.stopLockTask();
                } catch (Exception ignored) {
                }
                activity.kioskActive = false;
                androidx.activity.OnBackPressedCallback guard = activity.backGuardCallback;
                if (guard != null) {
                    guard.setEnabled(false);
                }
                try {
                    Toast.makeText(activity, "App chiusa dal gestionale", Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
                try {
                    // finishAndRemoveTask also removes the task from recents. If it throws, a
                    // plain finish is the fallback.
                    activity.finishAndRemoveTask();
                    return;
                } catch (Exception ignored) {
                    activity.finish();
                    return;
                }
        }
    }
}
