/*
 * Click handler for a prompt about the default home app. Kind 0 cancels the dialog, kind 1 records
 * that the prompt was dismissed, and any other kind opens system settings so the user can pick the
 * home app.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.flashsolutions.billiardsscorepoints.MainActivity;

public final class HomePromptClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public HomePromptClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        switch (kind) {
            case 0:
                di.cancel();
                return;
            case 1:
                // apply() queues the write and returns at once, so the click does not wait on
                // disk.
                activity.prefs.edit().putBoolean("homePromptDismissed", true).apply();
                return;
            default:
                // Settings screens are tried from most to least specific. The home-app screen
                // comes first, then the default-apps screen if that cannot start. If neither
                // activity exists, a long toast gives the menu path to follow by hand.
                try {
                    activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
                } catch (Exception e1) {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
                    } catch (Exception e2) {
                        Toast.makeText(activity,
                                "Apri manualmente Impostazioni > App > App predefinite > Home",
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
        }
    }
}
