/*
 * Checks how the page client, chrome client and network callback react to page loads: the
 * pull-to-refresh spinner and progress bar, error toasts and inline error pages, link routing, and
 * the cache mode chosen from the network. Errors go straight into onReceivedError or
 * onReceivedHttpError with faked requests, and network changes go to the registered
 * NetworkStateCallback.
 */
package www.gzpu.com

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.webview.NetworkStateCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class PageLoadingTest : MainActivityTest() {
    private val client: WebViewClient get() = activity.webView.webViewClient
    /**
     * One fake network handle, passed to every callback call.
     */
    private val network = ShadowNetwork.newInstance(7)
    /**
     * single() also checks that exactly one network callback is registered.
     */
    private val networkCallback: NetworkStateCallback
        get() = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
            .networkCallbacks.single() as NetworkStateCallback

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    /**
     * Reports an error for a fixed portal URL, on the main frame unless told otherwise.
     */
    private fun fail(code: Int, mainFrame: Boolean = true) =
        client.onReceivedError(activity.webView, request("https://portal.example/a", mainFrame), error(code))

    private fun httpStatus(status: Int) = client.onReceivedHttpError(
        activity.webView, request("https://portal.example/a"),
        WebResourceResponse("text/html", "UTF-8", status, "status", emptyMap(), null)
    )

    private val cacheMode get() = activity.webView.settings.cacheMode

    @Test
    fun pullDownReloadsAndSpinnerStopsOnFinishAndOnError() {
        // SwipeRefreshLayout has no getter for its listener, so the private field is read to fire
        // a pull-down.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.swipeRefreshLayout, "mListener")
            .onRefresh()
        assertEquals(1, web.reloadInvocations)

        activity.swipeRefreshLayout.isRefreshing = true
        client.onPageFinished(activity.webView, "https://portal.example")
        assertFalse(activity.swipeRefreshLayout.isRefreshing)

        activity.swipeRefreshLayout.isRefreshing = true
        // Even a subresource error stops the spinner.
        fail(WebViewClient.ERROR_UNKNOWN, mainFrame = false)
        assertFalse(activity.swipeRefreshLayout.isRefreshing)
    }

    @Test
    fun progressBarShowsAtStartFollowsProgressAndHides() {
        val bar = activity.progressBar
        // A new load resets the bar to 0 and shows it; progress 100 hides it.
        client.onPageStarted(activity.webView, "https://portal.example", null)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(0, bar.progress)

        activity.webView.webChromeClient!!.onProgressChanged(activity.webView, 40)
        assertEquals(40, bar.progress)
        activity.webView.webChromeClient!!.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, bar.visibility)

        // onPageFinished also hides the bar, even when progress never reached 100.
        client.onPageStarted(activity.webView, "https://portal.example", null)
        client.onPageFinished(activity.webView, "https://portal.example")
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun networkErrorShowsToastAndErrorPageOncePerLoad() {
        fail(WebViewClient.ERROR_CONNECT)
        assertEquals("页面加载失败，请检查网络连接", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.errorShown)
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("页面加载失败"))

        // A second error in the same load adds no toast; the count stays at 1.
        fail(WebViewClient.ERROR_HOST_LOOKUP)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun redirectLoopShowsInlinePageWithEscapedUrlAndCookie() {
        // The URL's & and the cookie's angle brackets must appear escaped in the page, as text
        // rather than markup.
        CookieManager.getInstance().setCookie("https://portal.example/?a=1&b=2", "token=<x>")
        client.onReceivedError(activity.webView, request("https://portal.example/?a=1&b=2"), error(WebViewClient.ERROR_REDIRECT_LOOP))

        val page = web.lastLoadDataWithBaseURL.data
        assertTrue(page.contains("重定向循环"))
        assertTrue(page.contains("https://portal.example/?a=1&amp;b=2"))
        assertTrue(page.contains("token=&lt;x&gt;"))
        assertTrue(activity.errorShown)
        // The clear-data script must run in the looping site's origin to reach its storage and cookies.
        assertEquals("https://portal.example/?a=1&b=2", web.lastLoadDataWithBaseURL.baseUrl)
    }

    @Test
    fun otherCodesSubresourcesAndSuppressedErrorsChangeNothing() {
        // Code -1 on the main frame, a subresource failure, and any error or HTTP 500 while
        // suppressErrors is set leave no toast, flag or inline page.
        fail(-1)
        fail(-2, mainFrame = false)
        activity.suppressErrors = true
        fail(WebViewClient.ERROR_HOST_LOOKUP)
        httpStatus(500)

        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(activity.errorShown)
        assertNull(web.lastLoadDataWithBaseURL)
    }

    @Test
    fun serverErrorsShowErrorPageAndClientErrorsDoNot() {
        // A 404 is ignored, while a 503 toasts its status and loads the error page.
        httpStatus(404)
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(activity.errorShown)

        httpStatus(503)
        assertEquals("服务器错误: 503", ShadowToast.getTextOfLatestToast())
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("页面加载失败"))
    }

    @Test
    fun specialSchemesOpenAnotherAppAndOtherUrlsStay() {
        // Uppercase WEIXIN still matches, so the scheme check ignores case, and the link opens in
        // another app through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("WEIXIN://dl/scan")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("WEIXIN://dl/scan", intent.dataString)

        // When no app can take tel:, the override returns false and the link goes back to the
        // WebView.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("tel:10086")))

        // Ordinary web links stay in the WebView and switch it to loading without cache.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://portal.example/news")))
        assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
    }

    @Test
    fun networkBackReloadsOnlyAfterAnErrorPage() {
        // With no error page shown, a network coming back triggers no load; the last URL is still
        // the start-up one.
        networkCallback.onAvailable(network)
        assertEquals("https://portal.example", web.lastLoadedUrl)

        // After an error page, the return of the network loads the webapp address and clears the
        // error flag.
        fail(WebViewClient.ERROR_HOST_LOOKUP)
        networkCallback.onAvailable(network)
        assertEquals("https://webapp.example", web.lastLoadedUrl)
        assertFalse(activity.errorShown)
    }

    @Test
    fun networkCapabilitiesAndLossSetCacheMode() {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Capabilities without Wi-Fi give cache-first loading, Wi-Fi gives normal loading, and
        // losing the network toasts and loads only from cache.
        networkCallback.onCapabilitiesChanged(network, capabilities)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, cacheMode)

        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        networkCallback.onCapabilitiesChanged(network, capabilities)
        assertEquals(WebSettings.LOAD_DEFAULT, cacheMode)

        networkCallback.onLost(network)
        assertEquals("网络连接已断开，使用缓存内容", ShadowToast.getTextOfLatestToast())
        assertEquals(WebSettings.LOAD_CACHE_ONLY, cacheMode)
    }
}
