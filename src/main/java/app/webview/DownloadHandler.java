/*
 * Sends each WebView download to whichever external app can view the URL, rather than downloading
 * inside the app, and shows a toast when no app accepts it.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import www.gzpu.com.MainActivity;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url,
                                      String userAgent,
                                      String contentDisposition,
                                      String mimetype,
                                      long contentLength) {
        try {
            // Only the URL is used; the user agent, content disposition, MIME type and length are
            // dropped, so the receiving app has to fetch the file itself.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            MainActivity.showToast(activity, "无法下载文件，请检查是否安装了下载应用");
        }
    }
}
