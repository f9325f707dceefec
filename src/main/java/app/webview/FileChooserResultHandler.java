/*
 * Passes the result of a file picker, opened for a WebView file input, back to the waiting page
 * through the ValueCallback that MainActivity keeps in filePathCallback. The callback is taken and
 * cleared before the result is read, so it is answered at most once. A cancelled pick, or a result
 * with no data, answers with null.
 */
package app.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import callbacks.ResultConsumer;

import www.gzpu.com.MainActivity;

public final class FileChooserResultHandler implements ResultConsumer, ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;

    public FileChooserResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult activityResult) {
        ValueCallback<Uri[]> callback;

        Uri[] uriArray = null;

        callback = activity.filePathCallback;
        if (callback == null) return;

        // Cleared first so that a later picker result cannot call the same callback again.
        activity.filePathCallback = null;

        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            Intent data = activityResult.getData();

            if (data != null) {
                // Several selected files arrive in ClipData, so three picked files give a
                // three-element array; a single pick may arrive only in getData.
                if (data.getClipData() != null) {

                    ClipData clipData = data.getClipData();

                    int count = clipData.getItemCount();
                    uriArray = new Uri[count];

                    for (int i = 0; i < count; i++) {
                        uriArray[i] = clipData.getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    uriArray = new Uri[1];

                    uriArray[0] = data.getData();
                }
            }
        }
        // The WebView treats null as no file chosen, which lets the page's input accept a new pick
        // later.
        callback.onReceiveValue(uriArray);
    }
}
