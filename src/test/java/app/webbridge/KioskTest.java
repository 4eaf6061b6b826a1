/*
 * Drives kiosk lock, unlock and PIN setup through the page bridge and the native dialogs on
 * Robolectric. A second AppHost.start plays a restart, which reads kioskArmed from the preferences
 * the first launch wrote; toasts, dialog visibility, lock task state and requested bar visibility
 * are the checked outcomes.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * LOCK_TASK_MODE_NONE means the activity is not pinned.
     */
    private static int lockTaskState(MainActivity activity) {
        return ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
    }

    /** Arms kiosk through the page, then starts the app again, as after a reboot. */
    private static MainActivity armedStart(String clubPassword) {
        // Setting the club password arms kiosk, which the App bloccata toast confirms before the
        // relaunch.
        JsBridge bridge = AppHost.bridge(AppHost.start());
        bridge.setUnlockPassword(clubPassword);
        AppHost.idle();
        assertEquals("App bloccata", ShadowToast.getTextOfLatestToast());
        return AppHost.start();
    }

    @Test
    public void armedAppStartsLockedAndBackNeverLeaves() {
        AppHost.bridge(AppHost.start()).markKioskArmed();
        AppHost.idle();
        assertEquals("App bloccata", ShadowToast.getTextOfLatestToast());
        MainActivity activity = AppHost.start();
        assertTrue(activity.kioskActive);
        // Lock task is on after the restart, not only the flag.
        assertTrue(lockTaskState(activity) != ActivityManager.LOCK_TASK_MODE_NONE);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The enabled back guard swallows the press, so the activity is not finishing.
        assertFalse(activity.isFinishing());

        WindowInsetsController bars = activity.getWindow().getInsetsController();
        int statusAndNavigation = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // A zero masked value means neither status nor navigation bars are requested visible.
        assertEquals(0, bars.getRequestedVisibleTypes() & statusAndNavigation);
        bars.show(statusAndNavigation);
        // Simulates the user swiping the bars back; the listener must hide them again within 700
        // ms of looper time.
        new SystemUiVisibilityListener(activity).onSystemUiVisibilityChange(0);
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, bars.getRequestedVisibleTypes() & statusAndNavigation);
    }

    @Test
    public void pinOrClubPasswordUnlocksThenHomePromptFollows() {
        MainActivity activity = armedStart("club-secret");
        JsBridge bridge = AppHost.bridge(activity);
        // A wrong PIN shows Password errata and leaves kiosk on.
        bridge.tryUnlock("0000");
        AppHost.idle();
        assertEquals("Password errata", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.kioskActive);

        bridge.tryUnlock("club-secret");
        AppHost.idle();
        assertEquals("App sbloccata", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.kioskActive);
        assertFalse(activity.backGuardCallback.isEnabled());
        // A correct club password also ends lock task, switches off the back guard and clears
        // kioskActive.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState(activity));

        // kioskArmed survives the unlock, so the next launch locks again.
        activity = AppHost.start();
        assertTrue(activity.kioskActive);
        assertEquals("1", AppHost.bridge(activity).setUserPin("4321"));
        AppHost.bridge(activity).tryUnlock("4321");
        AppHost.idle();
        assertFalse(activity.kioskActive);
        // The Home prompt appears only after at least 1.5 seconds of looper time following the
        // unlock.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        // Positive opens the system Home settings screen.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Neutral records homePromptDismissed, which blocks later prompts.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertTrue(activity.prefs.getBoolean("homePromptDismissed", false));
        // Negative starts no activity.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowAlertDialog.reset();
        AppHost.bridge(activity).tryUnlock("4321");
        AppHost.idle();
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // With homePromptDismissed set, a further unlock shows no prompt after the same wait.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void longPressAndNativeDialogUnlock() {
        MainActivity activity = armedStart("club-secret");
        shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView);
        // A long press on the WebView runs page script that calls back into Android.tryUnlock.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("Android.tryUnlock"));

        AppHost.bridge(activity).showUnlockNative();
        AppHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("club-secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(activity.kioskActive);
    }

    @Test
    public void pinSetupDialogRefusesShortOrMismatchedPin() {
        MainActivity activity = AppHost.start();
        JsBridge bridge = AppHost.bridge(activity);
        // needsPinSetup returns 1 until a PIN is saved and an empty string afterwards.
        assertEquals("1", bridge.needsPinSetup());
        bridge.showSetPinNative();
        AppHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout wrap = (LinearLayout) shadowOf(dialog).getView();
        EditText pin = (EditText) wrap.getChildAt(0);
        EditText repeat = (EditText) wrap.getChildAt(1);

        // Two digits fail the 4-to-6-digit rule, so the dialog stays open.
        pin.setText("12");
        repeat.setText("12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        // Six digits that differ from the repeat are refused, and no PIN is stored.
        pin.setText("123456");
        repeat.setText("123457");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("1", bridge.needsPinSetup());

        repeat.setText("123456");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // A matching six-digit pair closes the dialog and stores the PIN.
        assertEquals("", bridge.needsPinSetup());
        assertTrue(activity.checkUnlockPin("123456"));
        // After resetUserPin the old PIN no longer unlocks.
        bridge.resetUserPin();
        assertFalse(activity.checkUnlockPin("123456"));
    }
}
