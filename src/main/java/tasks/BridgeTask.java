/*
 * Carries one JsBridge request to the UI thread as an immutable Runnable, and run() picks its
 * branch from action alone.
 */
package tasks;

import android.util.Log;
import android.webkit.CookieManager;

import www.gzpu.com.MainActivity;

/**
 * Runs a JsBridge call on the UI thread, chosen by action: 2 shows text as a toast on the owner
 * activity, 3 records the logged-in user whose id is text.
 */
public final class BridgeTask implements Runnable {
    public final Object owner;
    public final String text;
    public final int action;

    public BridgeTask(Object owner, String text, int action) {
        this.owner = owner;
        this.text = text;
        this.action = action;
    }

    @Override
    public final void run() {
        // Any action other than 2 takes the login branch, and only action 2 casts owner, so owner
        // must be a MainActivity there.
        if (action == 2) {
            MainActivity.showToast((MainActivity) owner, text);
            return;
        }

        Log.d("WebView", "用户已登录: " + text);
        // The login cookie is written to storage now, so it outlasts the process.
        CookieManager.getInstance().flush();
    }
}
