package app.webbridge;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import x.n1_2;
import x.o1_2;
import x.p1_2;

// ─────────────────────────────────────────────────────────────────────────────
// Conferma del dialog di sblocco
// ─────────────────────────────────────────────────────────────────────────────
public final class UnlockDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public UnlockDialogClickListener(MainActivity activity, EditText input) { this.activity = activity; this.input = input; }
    @Override
    public final void onClick(DialogInterface d, int which) {
        String pwd = input.getText() == null ? "" : input.getText().toString();
        boolean wasActive = MainActivity.sAppActive;
        if (activity.checkUnlockPin(pwd)) {
            // 1. Esci dal lock mode
            try { activity.stopLockTask(); } catch (Exception ignored) {}
            activity.kioskActive = false;
            // 2. Disattiva il back guard e ripristina le barre di sistema.
            androidx.activity.k_2 guard = activity.backGuardCallback;
            if (guard != null) guard.a(false);
            try {
                v0.a_2.R(activity.getWindow(), true);
                Window window = activity.getWindow();
                View decorView = activity.getWindow().getDecorView();
                int api = Build.VERSION.SDK_INT;
                (api >= 30 ? new p1_2(window) : api >= 26 ? new o1_2(window, decorView) : new n1_2(window, decorView)).q();
            } catch (Exception ignored) {}
            if (activity.l() != null) activity.l().u0();
            Toast.makeText(activity, "App sbloccata", Toast.LENGTH_SHORT).show();

            new Handler(Looper.getMainLooper()).postDelayed(new androidx.activity.d_2(10, this), 1500);
        } else {
            Toast.makeText(activity, "Password errata", Toast.LENGTH_SHORT).show();
        }
    }
}
