/*
 * Checks MainActivity right after start-up under three network states, each test calling
 * startMainActivity itself instead of using MainActivityTest's online set-up. Online it loads the
 * portal with its bridge, clients and download handler in place and asks for permissions; on
 * mobile data it prefers cache; offline it falls back to cache only and an error page.
 */
package www.gzpu.com

import android.Manifest
import android.webkit.WebSettings
import app.webview.DownloadHandler
import app.webview.JsBridge
import app.webview.MainWebChromeClient
import app.webview.PageLoadClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsPortalWithBridgeClientsAndPermissionRequest() {
        val activity = startMainActivity().get()
        val web = shadowOf(activity.webView)
        println("MainActivity loaded " + web.lastLoadedUrl)

        assertEquals("https://portal.example", web.lastLoadedUrl)
        // Wi-Fi at start-up keeps normal cache behaviour.
        assertEquals(WebSettings.LOAD_DEFAULT, activity.webView.settings.cacheMode)
        assertTrue(web.getJavascriptInterface("GzpuApp") is JsBridge)
        assertTrue(activity.webView.webViewClient is PageLoadClient)
        assertTrue(activity.webView.webChromeClient is MainWebChromeClient)
        assertTrue(web.downloadListener is DownloadHandler)
        // The start-up permission request uses code 1001, the code whose results the activity
        // checks.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
    }

    @Test
    fun startOnMobileDataPrefersCache() {
        val activity = startMainActivity(wifi = false).get()
        // Mobile data still loads the portal, only cache first.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.webView.settings.cacheMode)
        assertEquals("https://portal.example", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun startOfflineToastsUsesCacheOnlyAndShowsErrorPage() {
        val activity = startMainActivity(online = false).get()
        // Offline, the activity toasts, switches to cache only and shows its inline error page at
        // once.
        assertEquals("网络连接不可用，尝试加载缓存内容", ShadowToast.getTextOfLatestToast())
        assertEquals(WebSettings.LOAD_CACHE_ONLY, activity.webView.settings.cacheMode)
        assertTrue(activity.errorShown)
        val errorPage = shadowOf(activity.webView).lastLoadDataWithBaseURL.data
        assertTrue(errorPage.contains("网络连接不可用"))
        // Retry loads the portal again, not the inline error document.
        assertTrue(errorPage.contains("onclick=\"window.location.replace('https://portal.example')\""))
    }
}
