/*
 * Builds the Android 8 (API 26) notification channel and builders, all tied to one channel id, so
 * callers must run on API 26 or later.
 */
package common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The API 26 notification pieces, on the channel "MYCHANNEL". */
public final class NotificationHelper {
    public static final String CHANNEL_ID = "MYCHANNEL";

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static Notification.Builder configure(Notification.Builder builder) {
        // Auto-cancel removes the notification once the user taps it.
        return builder.setChannelId(CHANNEL_ID).setAutoCancel(true);
    }
}
