/*
 * Saves page data through the bridge's Save As dialog into the public Downloads folder on
 * Robolectric, then checks the file bytes, the toast and the notification that opens it. saveAs
 * mirrors the real path: the bridge call on its own thread, then the dialog on the main looper.
 */
package app.webbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.widget.EditText;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveFileTest {
    /**
     * Binary content that must survive the base64 round trip unchanged; any change shows up as a
     * byte mismatch.
     */
    private static final byte[] PDF = {'%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', (byte) 0xE2, (byte) 0xE3,
            (byte) 0xCF, (byte) 0xD3, 0, (byte) 0xFF, (byte) 0x80, '\n'};

    @Before
    public void downloadsUnderExternalStorage() throws Exception {
        // Points the public directories, Downloads included, under the emulated external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Each test gets new folders, so FileProvider's roots from an earlier test must be
        // cleared.
        AppHost.forgetFileProviderRoots();
    }

    /** The page hands a file over; the user types a name in "Save As" and presses OK. */
    private static void saveAs(MainActivity activity, String name, String mime) throws Exception {
        JsBridge bridge = AppHost.bridge(activity);
        // Bridge methods are called off the main thread, so the call runs on its own thread; after
        // joining, idle runs the dialog it posted.
        Thread javaBridgeThread = new Thread(() -> bridge.getBase64FromBlobData(
                "data:" + mime + ";base64," + Base64.encodeToString(PDF, Base64.NO_WRAP), mime));
        javaBridgeThread.start();
        javaBridgeThread.join();
        AppHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void binaryFileIsSavedByteForByteWithNotificationThatOpensIt() throws Exception {
        MainActivity activity = AppHost.start();
        saveAs(activity, "score.pdf", "application/pdf");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "score.pdf");
        // Bytes are compared exactly, not as text.
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));
        assertEquals("Download Completed.", ShadowToast.getTextOfLatestToast());

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The save notification uses id 1 on MYCHANNEL, with the file name as text.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("MYCHANNEL", n.getChannelId());
        assertEquals("score.pdf", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent view = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is shared through the package's provider authority under the downloads root,
        // not as a file path.
        assertEquals("content://com.flashsolutions.billiardsscorepoints.provider/downloads/score.pdf",
                view.getData().toString());
        // A second save with another MIME type lands in the same folder.
        saveAs(activity, "logo.svg", "image/svg+xml");
        assertArrayEquals(PDF, Files.readAllBytes(new File(saved.getParentFile(), "logo.svg").toPath()));
    }

    @Test
    public void emptyOrEscapingNameIsRefusedWithoutCrash() throws Exception {
        MainActivity activity = AppHost.start();
        // An empty name is refused with the error toast.
        saveAs(activity, "", "application/pdf");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossibile salvare il file"));
        // A name climbing out of Downloads is refused as well.
        saveAs(activity, "../escape.pdf", "application/pdf");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossibile salvare il file"));
        // Nothing was written one level above Downloads.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.pdf").exists());
        // Refused saves post no notification.
        assertEquals(0, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }
}
