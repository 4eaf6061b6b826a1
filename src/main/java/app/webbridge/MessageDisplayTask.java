/*
 * Shows a message on the UI thread. Kind 0 leaves kiosk mode when the context is a MainActivity
 * and shows the message through UpdateHelper, and any other kind shows a short toast. JsBridge
 * uses 0 for _fallbackUpdate and 1 for the kiosk-armed notice.
 */
package app.webbridge;

import android.content.Context;
import android.widget.Toast;

import com.flashsolutions.billiardsscorepoints.MainActivity;

import support.UpdateHelper;

public final class MessageDisplayTask implements Runnable {
    public final int kind;
    public final JsBridge bridge;
    public final String message;

    public MessageDisplayTask(JsBridge bridge, String message, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Context context = bridge.context;
                if (context instanceof MainActivity) {
                    ((MainActivity) context).exitKioskMode();
                }
                new UpdateHelper(bridge.context).showMessage(message);
                return;
            default:
                Toast.makeText(bridge.context, message, Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
