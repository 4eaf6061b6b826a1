/*
 * Runnable posted to the UI thread by JsBridge: kind 0 leaves kiosk mode if possible and then
 * starts installing an update, and any other kind finishes the hosting activity.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Context;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import support.UpdateHelper;

public final class CloseOrInstallTask implements Runnable {
    public final int kind;
    public final JsBridge bridge;

    public CloseOrInstallTask(JsBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Only a MainActivity context leaves kiosk mode first. Other contexts go straight
                // to installation.
                Context context = bridge.context;
                if (context instanceof MainActivity) {
                    ((MainActivity) context).exitKioskMode();
                }
                UpdateHelper.installUpdate(bridge.context);
                return;
            // JsBridge.closeApp posts kind 1 only when the context is an Activity, so this cast
            // holds for that caller.
            default:
                ((Activity) bridge.context).finish();
                return;
        }
    }
}
