/*
 * Routes the system back gesture into the WebView's page history, finishing the activity only once
 * no page is left to return to.
 */
package ui;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import www.gzpu.com.MainActivity;

/**
 * Back goes back in the WebView's history while it has one, else the activity finishes.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        // Enabled from construction, so every back press reaches this callback rather than the
        // dispatcher's fallback.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        WebView webView = activity.webView;

        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.finish();
        }
    }
}
