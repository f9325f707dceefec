/*
 * Exposes methods to page JavaScript through WebView's JavascriptInterface. These calls arrive on
 * a WebView background thread, not the UI thread. Each method that touches the UI therefore posts
 * a task to the activity's UI thread, while getUserInfo and isDarkMode return their values
 * directly. exitApp posts MainActivityTask action 0, which finishes the activity.
 */
package app.webview;

import tasks.BridgeTask;

import actions.FontSizeTask;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import www.gzpu.com.MainActivity;

public final class JsBridge {

    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void adjustFontSize(int scale) {
        activity.runOnUiThread(new FontSizeTask(scale, activity, this));
    }

    @JavascriptInterface
    public final void exitApp() {
        activity.runOnUiThread(new MainActivityTask(activity, 0));
    }

    @JavascriptInterface
    public final String getUserInfo() throws JSONException {

        JSONObject userInfo = new JSONObject();

        // The reply is always this same logged-out object with empty id, name and avatar, whatever
        // the page passed to setLoginState.
        userInfo.put("isLoggedIn", false);
        userInfo.put("userId", "");
        userInfo.put("username", "");
        userInfo.put("avatar", "");
        String result = userInfo.toString();
        return result;
    }

    @JavascriptInterface
    public final boolean isDarkMode() {
        return activity.isDarkMode;
    }

    @JavascriptInterface
    public final void setLoginState(String userInfoJson) {

        try {

            JSONObject userInfo = new JSONObject(userInfoJson);

            // A missing or non-boolean field falls back to logged out and an empty id. Only a
            // logged-in state posts a task, so a logout call changes nothing here.
            boolean isLoggedIn = userInfo.optBoolean("isLoggedIn", false);

            String userId = userInfo.optString("userId", "");

            if (isLoggedIn) {
                activity.runOnUiThread(new BridgeTask(this, userId, 3));
            }

        } catch (Exception e) {
            // Invalid JSON is caught and printed, so the page's call still returns normally.
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public final void showToast(String message) {
        Activity activity = this.activity;
        activity.runOnUiThread(new BridgeTask(activity, message, 2));
    }
}
