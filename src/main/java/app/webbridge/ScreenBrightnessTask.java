/*
 * Switches only this activity's window between a dim state that lets the screen sleep (kind 0) and
 * a bright state that keeps it on (other kinds). System brightness settings are untouched. Window
 * errors are swallowed so they cannot crash the UI thread.
 */
package app.webbridge;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public final class ScreenBrightnessTask implements Runnable {
    public final int kind;
    public final Activity activity;

    public ScreenBrightnessTask(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    Window w = activity.getWindow();
                    w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    WindowManager.LayoutParams lp = w.getAttributes();
                    // 0.05 is 5% on the window's 0 to 1 brightness scale, and it applies only
                    // while this window is in front.
                    lp.screenBrightness = 0.05f;
                    w.setAttributes(lp);
                } catch (Exception ignored) {
                }
                return;
            default:
                try {
                    Window w = activity.getWindow();
                    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    WindowManager.LayoutParams lp = w.getAttributes();
                    // BRIGHTNESS_OVERRIDE_FULL equals 1.0. The change takes effect only once
                    // setAttributes writes it back.
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                    w.setAttributes(lp);
                } catch (Exception ignored) {
                }
                return;
        }
    }
}
