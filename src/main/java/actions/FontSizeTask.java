/*
 * Holds a text zoom percent and, when run on the UI thread, applies it to the activity's WebView
 * settings; a scale of 150 shows text at one and a half times its normal size.
 */
package actions;

import app.webview.JsBridge;

import www.gzpu.com.MainActivity;

/**
 * Sets the WebView's text zoom, in percent, on the UI thread.
 */
public final class FontSizeTask implements Runnable {
    public final int scale;
    public final MainActivity activity;
    public final JsBridge bridge;

    public FontSizeTask(int scale, MainActivity activity, JsBridge bridge) {
        this.scale = scale;
        this.activity = activity;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        activity.webView.getSettings().setTextZoom(scale);
    }
}
