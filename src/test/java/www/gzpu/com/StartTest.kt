package www.gzpu.com

import android.Manifest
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

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsPortalWithBridgeClientsAndPermissionRequest() {
        val activity = startMainActivity().get()
        val web = shadowOf(activity.webView)
        println("MainActivity loaded " + web.lastLoadedUrl)

        assertEquals("https://portal.example", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("GzpuApp") is JsBridge)
        assertTrue(activity.webView.webViewClient is PageLoadClient)
        assertTrue(activity.webView.webChromeClient is MainWebChromeClient)
        assertTrue(web.downloadListener is DownloadHandler)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
    }
}
