package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import support.UpdateHelper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final File apks = new File("target/test-apks");

    @Before
    public void serveNoApk() throws Exception {
        apks.mkdirs();
        for (File f : apks.listFiles()) f.delete();
        UpdateHelper.pendingFile = null;
        UpdateHelper.pendingVersion = null;
        AppHost.forgetFileProviderRoots();
        AppHost.startServer(apks);
    }

    @After
    public void stopServer() throws Exception {
        AppHost.stopServer();
    }

    /** The app started with no update to find, then the page's "check for update". */
    private MainActivity manualCheck(int servedVersionCode) throws Exception {
        MainActivity activity = AppHost.start();
        AppHost.finishUpdateChecks();
        if (servedVersionCode > 0) AppHost.apk(apks, servedVersionCode, "x");
        AppHost.bridge(activity).checkForUpdate();
        AppHost.idle();
        AppHost.finishUpdateChecks();
        AppHost.idle();
        return activity;
    }

    private static void assertInstallerGets(MainActivity activity, File apk) {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.flashsolutions.billiardsscorepoints.provider/updates/" + apk.getName(),
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void newerVersionIsDownloadedOfferedAndHandedToInstaller() throws Exception {
        MainActivity activity = manualCheck(65500);
        File pending = UpdateHelper.pendingFile;
        assertEquals("x", UpdateHelper.pendingVersion);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(apks, "app-65500.apk").toPath()),
                Files.readAllBytes(pending.toPath())));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertInstallerGets(activity, pending);
    }

    @Test
    public void sameVersionOrUnreachableServerEndsWithNothingInstalled() throws Exception {
        MainActivity activity = manualCheck(65400);
        assertNull(UpdateHelper.pendingFile);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Nessun aggiornamento disponibile", ShadowToast.getTextOfLatestToast());

        AppHost.stopServer();
        AppHost.bridge(activity).updateApp();
        AppHost.idle();
        assertEquals("Controllo aggiornamenti...", ShadowToast.getTextOfLatestToast());
        AppHost.finishUpdateChecks();
        assertNull(UpdateHelper.pendingFile);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Nessun aggiornamento disponibile", ShadowToast.getTextOfLatestToast());

        activity.enterKioskMode();
        AppHost.bridge(activity)._fallbackUpdate("Scarica la nuova versione dal sito");
        AppHost.idle();
        assertTrue(!activity.kioskActive);
        assertEquals("Scarica la nuova versione dal sito",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void startupCheckKeepsUpdatePendingForInstallUpdate() throws Exception {
        AppHost.apk(apks, 65500, "6.55");
        MainActivity activity = AppHost.start();
        AppHost.finishUpdateChecks();
        assertEquals("6.55", UpdateHelper.pendingVersion);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("scpUpdateAvailable('v6.55')"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.enterKioskMode();
        AppHost.bridge(activity).installUpdate();
        AppHost.idle();
        assertTrue(!activity.kioskActive);
        assertInstallerGets(activity, UpdateHelper.pendingFile);
    }
}
