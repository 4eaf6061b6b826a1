/*
 * Reacts to system UI visibility changes on the activity's window: whenever the flags do not show
 * both bars hidden, it posts a UiActionTask to the decor view 700 ms later.
 */
package app.webbridge;

import android.view.View;

import com.flashsolutions.billiardsscorepoints.MainActivity;

/**
 * Monitora la visibilita' delle barre di sistema.
 *
 * Se la barra di stato o quella di navigazione ricompare, programma
 * con un breve ritardo il ripristino della modalita' immersiva.
 */
public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final MainActivity activity;
    public SystemUiVisibilityListener(MainActivity activity) { this.activity = activity; }
    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // Both flags must be set; hiding only one of the bars still counts as not fullscreen.
        boolean isFullscreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0
                && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;

        if (!isFullscreen) {
            // Ritardo prima di nascondere di nuovo le barre
            activity.getWindow().getDecorView().postDelayed(
                    new UiActionTask(9, this),
                    700
            );
        }
    }
}
