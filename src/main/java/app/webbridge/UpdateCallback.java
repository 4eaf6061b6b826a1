/*
 * Receives the downloaded update APK file together with its version name.
 */
package app.webbridge;

import java.io.File;

public interface UpdateCallback {
    void onUpdateDownloaded(File apkFile, String version);
}
