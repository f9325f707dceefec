/*
 * Drives the WebView's load feedback and error handling, sharing state with MainActivity through
 * its progress bar, refresh layout, WebView and the errorShown and suppressErrors flags.
 * onPageStarted clears errorShown and shows progress. onPageFinished hides progress, stops the
 * pull-to-refresh spinner and clears suppressErrors. Main-frame failures in onReceivedError and
 * onReceivedHttpError set errorShown before showing an error, so further failures are ignored
 * until the next page start. shouldOverrideUrlLoading sends payment, phone, SMS and mail schemes
 * to other apps and turns off caching for all other navigations.
 */
package app.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;
import java.util.List;

import kotlin.text.StringsKt;

import www.gzpu.com.MainActivity;

public final class PageLoadClient extends WebViewClient {
    /**
     * Every callback reads and writes its UI state and flags on this activity instead of keeping
     * any of its own.
     */
    public final MainActivity activity;

    public PageLoadClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MainActivity activity = this.activity;

        View progressBar = activity.progressBar;

        progressBar.setVisibility(View.GONE);

        SwipeRefreshLayout swipeRefreshLayout = activity.swipeRefreshLayout;

        // The spinner is switched off only when it is showing, so a load that was not started by a
        // pull leaves the layout alone.
        if (swipeRefreshLayout.isRefreshing()) {

            SwipeRefreshLayout swipeRefreshLayout2 = activity.swipeRefreshLayout;

            swipeRefreshLayout2.setRefreshing(false);
        }

        // Clearing suppressErrors here means any suppression the activity turned on lasts only
        // until the current page finishes; a new navigation clears it too.
        activity.suppressErrors = false;

        // getCookie returns null when no cookie is stored for the URL, which the log below reports
        // as 无.
        String cookies = CookieManager.getInstance().getCookie(url);
        Log.d("WebView", "页面加载完成: " + url);
        // Only whether a cookie exists is logged, never its value
        Log.d("WebView", "当前Cookie: " + (cookies != null ? "<hidden>" : "无"));
    }

    /**
     * Clearing errorShown at each page start lets an error in the new load be reported, even when
     * the previous load already showed one.
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        MainActivity activity = this.activity;
        activity.errorShown = false;

        ProgressBar progressBar = activity.progressBar;

        // Progress is reset to 0 before the bar is shown, so it does not briefly show the previous
        // load's value.
        progressBar.setProgress(0);

        View progressBar2 = activity.progressBar;

        progressBar2.setVisibility(View.VISIBLE);

        String cookies = CookieManager.getInstance().getCookie(url);
        Log.d("WebView", "开始加载: " + url);
        Log.d("WebView", "Cookie: " + (cookies != null ? "<hidden>" : "无"));
    }

    /**
     * Called for failed requests in any frame. The spinner is stopped in every case, but only the
     * first unsuppressed main-frame failure of a load leads to an error screen.
     */
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        MainActivity activity = this.activity;

        SwipeRefreshLayout swipeRefreshLayout = activity.swipeRefreshLayout;

        // Stopping the spinner before any filtering means a failed pull-to-refresh never leaves it
        // spinning, even for a subframe or suppressed error.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // Failures of subresources such as images or iframes never replace the page, and
        // suppressErrors silences main-frame errors until the next finish or navigation.
        if (request.isForMainFrame() && !activity.suppressErrors) {
            // Several main-frame errors can arrive before the next onPageStarted, and this check
            // keeps them from adding a second toast or error page.
            if (activity.errorShown) {
                return;
            }

            int errorCode = error.getErrorCode();
            // A redirect loop gets its own page rather than the shared error page, because that
            // page offers to clear the site's stored data before retrying.
            if (errorCode == ERROR_REDIRECT_LOOP) {
                Log.e("WebView", "检测到重定向循环");
                Log.e("WebView", "URL: " + request.getUrl());



                String cookiesInfo;

                // The cookies are read for the failed URL itself, so the page shows what is stored
                // for that site.
                String currentCookies = android.webkit.CookieManager.getInstance().getCookie(request.getUrl().toString());
                Log.e("WebView", "当前Cookie: " + (currentCookies != null ? "<hidden>" : "无"));
                // Set before the replacement page is loaded, so further main-frame errors from
                // this failure hit the errorShown check above.
                activity.errorShown = true;

                String failedUrl = String.valueOf(request.getUrl());
                // Unlike the logs, the page's debug section shows the actual cookie string, or 无
                // when there is none.
                cookiesInfo = currentCookies != null ? currentCookies : "无";

                // URL and cookie are HTML-escaped before being placed into the page
                String errorHtml = StringsKt.trimIndent("\n                            <!DOCTYPE html>\n                            <html>\n                            <head>\n                                <meta charset=\"UTF-8\">\n                                <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n                                <style>\n                                    body { \n                                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Arial, sans-serif; \n                                        text-align: center; \n                                        padding: 30px 20px;\n                                        background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);\n                                        min-height: 100vh;\n                                        margin: 0;\n                                    }\n                                    .container {\n                                        background: white;\n                                        border-radius: 16px;\n                                        padding: 40px 30px;\n                                        box-shadow: 0 10px 40px rgba(0,0,0,0.2);\n                                        max-width: 400px;\n                                        margin: 0 auto;\n                                    }\n                                    .error-icon { font-size: 64px; margin-bottom: 20px; }\n                                    .error-title { font-size: 22px; margin-bottom: 15px; color: #333; font-weight: 600; }\n                                    .error-message { \n                                        margin-bottom: 30px; \n                                        color: #666; \n                                        line-height: 1.6; \n                                        font-size: 15px;\n                                    }\n                                    .button { \n                                        display: block;\n                                        width: 100%;\n                                        background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);\n                                        color: white; \n                                        border: none;\n                                        padding: 14px 24px; \n                                        border-radius: 8px; \n                                        font-size: 16px;\n                                        margin-bottom: 12px;\n                                        cursor: pointer;\n                                        font-weight: 500;\n                                        transition: transform 0.2s;\n                                    }\n                                    .button:active {\n                                        transform: scale(0.98);\n                                    }\n                                    .button-secondary {\n                                        background: #f5f5f5;\n                                        color: #666;\n                                    }\n                                    .debug-info {\n                                        margin-top: 20px;\n                                        padding: 12px;\n                                        background: #f9f9f9;\n                                        border-radius: 6px;\n                                        font-size: 12px;\n                                        color: #999;\n                                        text-align: left;\n                                        word-break: break-all;\n                                    }\n                                </style>\n                            </head>\n                            <body>\n                                <div class=\"container\">\n                                    <div class=\"error-icon\">🔄</div>\n                                    <h1 class=\"error-title\">重定向循环</h1>\n                                    <p class=\"error-message\">\n                                        页面重定向次数过多。<br>\n                                        建议清除登录数据后重试。\n                                    </p>\n                                    <button class=\"button\" onclick=\"clearDataAndReload()\">✨ 清除数据并重试</button>\n                                    <button class=\"button button-secondary\" onclick=\"window.location.href='https://webapp.example'\">🏠 返回首页</button>\n                                    <div class=\"debug-info\">\n                                        错误URL: " + TextUtils.htmlEncode(failedUrl) + "<br>\n                                        Cookie: " + TextUtils.htmlEncode(cookiesInfo) + "\n" + "                                    </div>\n                                </div>\n                                <script>\n                                    function clearDataAndReload() {\n                                        try {\n                                            // 清除所有本地数据\n                                            localStorage.clear();\n                                            sessionStorage.clear();\n                                            \n                                            // 清除Cookie\n                                            var cookies = document.cookie.split(';');\n                                            for (var i = 0; i < cookies.length; i++) {\n                                                var cookie = cookies[i];\n                                                var name = cookie.split('=')[0].trim();\n                                                document.cookie = name + '=; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/';\n                                                document.cookie = name + '=; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/; domain=' + window.location.hostname;\n                                            }\n                                            \n                                            console.log('数据已清除');\n                                            \n                                            // 延迟跳转\n                                            setTimeout(function() {\n                                                window.location.href = 'https://webapp.example';\n                                            }, 300);\n                                        } catch (e) {\n                                            console.error('清除数据失败:', e);\n                                            window.location.href = 'https://webapp.example';\n                                        }\n                                    }\n                                </script>\n                            </body>\n                            </html>\n                        ");
                // Replaces the failed page in the same WebView. The failed URL is the base URL, so
                // the page's script clears that site's storage and cookies. Returning here skips
                // the generic error handling below.
                view.loadDataWithBaseURL(failedUrl, errorHtml, "text/html", "UTF-8", null);
                return;

            }

            // Only these four connection-level codes show the generic error. Any other main-frame
            // error code, such as ERROR_UNSUPPORTED_SCHEME, falls through with no toast and no
            // error page, and errorShown stays unchanged.
            if (errorCode == ERROR_FAILED_SSL_HANDSHAKE ||
                errorCode == ERROR_TIMEOUT ||
                errorCode == ERROR_CONNECT ||
                errorCode == ERROR_HOST_LOOKUP) {
                // 设置标志
                activity.errorShown = true;
                MainActivity.showToast(activity, "页面加载失败，请检查网络连接");
                activity.showErrorPage(view, false);
            }
        }
    }

    /**
     * Handles HTTP error responses, which WebView reports separately from network failures. The
     * spinner is stopped first, then the main-frame, suppression and already-shown checks are
     * applied together before any status handling.
     */
    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        MainActivity activity = this.activity;

        SwipeRefreshLayout swipeRefreshLayout = activity.swipeRefreshLayout;

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // Because errorShown is checked here as well, an HTTP error that follows a network error
        // in the same load shows nothing further.
        if (!request.isForMainFrame() || activity.suppressErrors || activity.errorShown) {
            return;
        }

        int statusCode = errorResponse.getStatusCode();

        // Status codes below 500 are left to the web page. A 404 is only logged as handled by H5,
        // and a 401 or 403 returns silently. For example, a 503 sets errorShown, shows the toast
        // 服务器错误: 503 and replaces the page.
        if (statusCode < 500) {
            if (statusCode == 404) {
                Log.w("WebView", "页面未找到: " + request.getUrl() + ", 由H5处理");
            }

            return;
        }

        activity.errorShown = true;
        MainActivity.showToast(activity, "服务器错误: " + statusCode);
        activity.showErrorPage(view, false);
    }

    /**
     * Runs before the WebView follows a navigation. Returning true means the app has handled the
     * URL and the WebView loads nothing; returning false lets the WebView load it.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        MainActivity activity = this.activity;
        // A new navigation clears suppressErrors, so a failure of this URL is reported even if
        // suppression was on.
        activity.suppressErrors = false;

        String url = request.getUrl().toString();
        Log.d("WebView", "URL加载: " + url);

        // App schemes are matched with ://, but tel, sms and mailto only with the colon, because
        // URIs such as tel:123 have no slashes.
        List<String> specialSchemes = Arrays.asList("alipays://",
                "alipay://",
                "weixin://",
                "weixinpay://",
                "upwallet://",
                "uppay://",
                "baiduwallet://",
                "jdpay://",
                "qqpay://",
                "suning://",
                "tel:",
                "sms:",
                "mailto:");

        if (!specialSchemes.isEmpty()) {
            for (String scheme : specialSchemes) {

                // Case-insensitive prefix match
                boolean matches = url.regionMatches(true, 0, scheme, 0, scheme.length());

                if (matches) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        activity.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // startActivity throws when no installed app handles the scheme, and false
                        // then hands the URL back to the WebView to load.
                        return false;
                    }
                }

            }
        }

        WebView webView = activity.webView;

        // Every other URL switches to LOAD_NO_CACHE before the WebView loads it. This overrides the
        // Wi-Fi based mode set by the network callback.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The WebView then performs the load itself with caching turned off.
        return false;
    }
}
