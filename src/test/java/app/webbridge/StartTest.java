package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.flashsolutions.billiardsscorepoints.MainActivity;
import com.flashsolutions.billiardsscorepoints.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsMainPageWithBridgeAndKeepsSplashThreeSeconds() {
        MainActivity activity = AppHost.start();
        assertEquals("https://cuehall.example/dev/app/main.php", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof MainWebViewClient);
        assertTrue(AppHost.bridge(activity) instanceof JsBridge);
        assertFalse(activity.kioskActive);

        View splash = activity.findViewById(R.id.splash);
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, MainActivity.MAIN_URL);
        AppHost.idle();
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void deviceInfoIsStableAndNamesTheApp() {
        JsBridge bridge = AppHost.bridge(AppHost.start());
        String id = bridge.deviceId();
        assertEquals(32, id.length());
        assertEquals(id, bridge.deviceId());
        assertEquals((Build.MANUFACTURER + " " + Build.MODEL).trim(), bridge.deviceModel());
        assertEquals("65400", bridge.appVersionCode());
        assertEquals("6.54", bridge.appVersionName());
    }

    @Test
    public void sleepDimsAndWakeUpKeepsScreenOn() {
        MainActivity activity = AppHost.start();
        JsBridge bridge = AppHost.bridge(activity);
        bridge.requestSleep();
        AppHost.idle();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        assertEquals(0.05f, lp.screenBrightness, 0.001f);
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bridge.wakeUp();
        AppHost.idle();
        lp = activity.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, lp.screenBrightness, 0.001f);
        assertNotEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void closeAppLeavesKioskAndRemovesTask() {
        MainActivity activity = AppHost.start();
        activity.enterKioskMode();
        AppHost.bridge(activity).closeApp();
        AppHost.idle();
        assertFalse(activity.kioskActive);
        assertFalse(activity.backGuardCallback.isEnabled());
        assertEquals("App chiusa dal gestionale", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
