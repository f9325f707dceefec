/*
 * Runs one activity action on the UI thread, chosen by an integer code that JsBridge and
 * NetworkStateCallback pass in. Code 0 finishes the activity, 1 reloads the home page after an
 * error, and 2 sets the cache mode from the Wi-Fi state. Any other code handles lost connectivity.
 */
package app.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

import www.gzpu.com.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;

        switch (action) {

            case 0:
                activity.finish();
                return;


            case 1:
                // The reload happens only while an error is shown, so regaining a network does not
                // interrupt a page that loaded fine.
                if (!activity.errorShown) return;

                activity.errorShown = false;

                WebView webView = activity.webView;

                webView.loadUrl("https://webapp.example");
                return;


            case 2:
                boolean isWifiConnected = activity.isWifiConnected;

                WebView webView2 = activity.webView;

                // On Wi-Fi, for example, the WebView uses normal caching, while on other networks
                // it prefers cached copies, even stale ones, over the network.
                webView2.getSettings().setCacheMode(isWifiConnected ?
                    WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
                return;


            // Switches to LOAD_CACHE_ONLY, matching the toast that says cached content is used.
            default:
                String msg = "网络连接已断开，使用缓存内容";
                MainActivity.showToast(activity, msg);
                WebView webView3 = activity.webView;
                webView3.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }
    }
}
