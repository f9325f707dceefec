/*
 * Makes hidden system bars reappear for a short time when the user swipes in from a screen edge.
 */
package app.webview;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {

    public static void setSwipeBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
