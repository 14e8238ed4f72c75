/*
 * Shows or hides the status bar by clearing or setting the fullscreen flag on the activity's
 * window.
 */
package net.dalmevia.android.libs.ui.statusBar;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarHelper {
    public static void showStatusBar(Activity a) {
        a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void hideStatusBar(Activity a) {
        // Passing the flag as its own mask changes only that bit and leaves the window's other
        // flags as they were.
        a.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
