/*
 * Handles the confirm button of the native unlock dialog. The typed text is checked by
 * activity.checkUnlockPin. On success the activity leaves lock-task mode, clears kioskActive,
 * disables its back guard and shows the system bars and action bar, then posts a UiActionTask
 * after 1500 ms. A wrong entry only shows a toast and leaves the kiosk state untouched.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

// ─────────────────────────────────────────────────────────────────────────────
// Conferma del dialog di sblocco
// ─────────────────────────────────────────────────────────────────────────────
public final class UnlockDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public UnlockDialogClickListener(MainActivity activity, EditText input) { this.activity = activity; this.input = input; }
    @Override
    public final void onClick(DialogInterface d, int which) {
        // A null Editable is checked as an empty string.
        String pwd = input.getText() == null ? "" : input.getText().toString();
        if (activity.checkUnlockPin(pwd)) {
            // 1. Esci dal lock mode
            try { activity.stopLockTask(); } catch (Exception ignored) {}
            activity.kioskActive = false;
            // 2. Disattiva il back guard e ripristina le barre di sistema.
            androidx.activity.OnBackPressedCallback guard = activity.backGuardCallback;
            // Null-checked; once disabled, back presses are no longer caught by this callback.
            if (guard != null) guard.setEnabled(false);
            try {
                // The window changes share one try, so a failure here skips only the bar
                // restoration, not the action bar, toast or delayed task.
                WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), true);
                Window window = activity.getWindow();
                View decorView = activity.getWindow().getDecorView();
                new WindowInsetsControllerCompat(window, decorView).show(WindowInsetsCompat.Type.systemBars());
            } catch (Exception ignored) {}
            if (activity.getActionBar() != null) activity.getActionBar().show();
            Toast.makeText(activity, "App sbloccata", Toast.LENGTH_SHORT).show();

            new Handler(Looper.getMainLooper()).postDelayed(new UiActionTask(10, this), 1500);
        } else {
            Toast.makeText(activity, "Password errata", Toast.LENGTH_SHORT).show();
        }
    }
}
