/*
 * Drives MainActivity's side jobs through the entry points Android and page script use: permission
 * results, downloads, bridge calls, night mode, back presses, insets and teardown. Each test
 * starts from the online activity MainActivityTest builds and checks a visible effect such as a
 * toast, a WebView setting, a log line or the finishing state.
 */
package www.gzpu.com

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.webview.JsBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class ActivityJobsTest : MainActivityTest() {
    /**
     * Read through the name the page uses, so tests reach the exact object registered on the
     * WebView.
     */
    private val bridge: JsBridge get() = web.getJavascriptInterface("GzpuApp") as JsBridge

    /** Calls the bridge as page script does, off the UI thread, then lets the UI thread run what it posted. */
    private fun fromPage(call: JsBridge.() -> Unit) {
        // Without join() the main looper could be idled before the call had posted anything.
        Thread { bridge.call() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun loginLogged() = ShadowLog.getLogsForTag("WebView").any { it.msg.contains("用户已登录") }

    @Test
    fun deniedPermissionToastsAndGrantedDoesNot() {
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val granted = PackageManager.PERMISSION_GRANTED
        // Request code 1001 matches the one the activity asks with at start; both granted means no
        // toast.
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(granted, granted))
        assertNull(ShadowToast.getTextOfLatestToast())

        // One denial among two results is enough for the warning toast.
        activity.onRequestPermissionsResult(1001, permissions, intArrayOf(granted, PackageManager.PERMISSION_DENIED))
        assertEquals("某些功能可能需要相应权限才能正常使用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadOpensTheUrlElseToasts() {
        val url = "https://portal.example/files/timetable.pdf"
        web.downloadListener.onDownloadStart(url, "agent", "attachment", "application/pdf", 10)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)

        // With activity checking on, starting an intent that nothing can handle throws, and the
        // download handler turns that into a toast.
        shadowOf(activity.application).checkActivities(true)
        web.downloadListener.onDownloadStart(url, "agent", "attachment", "application/pdf", 10)
        assertEquals("无法下载文件，请检查是否安装了下载应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bridgeCallsFromPageReachTheUiThread() {
        fromPage { adjustFontSize(150) }
        assertEquals(150, activity.webView.settings.textZoom)

        fromPage { showToast("已保存") }
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())

        // getUserInfo answers with a JSON string; a fresh activity reports logged out with an
        // empty userId.
        val user = JSONObject(bridge.getUserInfo())
        assertFalse(user.getBoolean("isLoggedIn"))
        assertEquals("", user.getString("userId"))
        assertEquals(activity.isDarkMode, bridge.isDarkMode())

        fromPage { exitApp() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun setLoginStateRunsLoginTaskOnlyWhenLoggedIn() {
        // A logged-out state and unparsable JSON both end without the login log line.
        fromPage { setLoginState("""{"isLoggedIn":false,"userId":"s1"}""") }
        fromPage { setLoginState("{not json") }
        assertFalse(loginLogged())

        fromPage { setLoginState("""{"isLoggedIn":true,"userId":"s1"}""") }
        assertTrue(loginLogged())
        assertTrue(ShadowLog.getLogsForTag("WebView").any { it.msg.contains("s1") })
        // getUserInfo still reports logged out after a logged-in state was set.
        assertFalse(JSONObject(bridge.getUserInfo()).getBoolean("isLoggedIn"))
    }

    @Test
    fun nightModeChangeDarkensPageAndErrorPage() {
        // The night qualifier plus a configuration change hand the new UI mode to the running
        // activity, which updates both its flag and the bridge's answer.
        RuntimeEnvironment.setQualifiers("+night")
        controller.configurationChange()
        assertTrue(activity.isDarkMode)
        assertTrue(bridge.isDarkMode())

        activity.showErrorPage(activity.webView, false)
        // In dark mode the inline error page carries the #121212 colour.
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("#121212"))
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        // With history, back calls goBack once and the activity stays; without it, the same press
        // finishes the activity.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rootIsPaddedBySystemBars() {
        // Insets.of takes left, top, right, bottom, so the root should end up padded 1, 24, 3, 48.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(activity.binding.root, insets)
        val root = activity.binding.root
        assertEquals(listOf(1, 24, 3, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun destroyAnswersPendingUploadAndUnregistersNetworkCallback() {
        var answered = false
        // Only a null answer counts, so the pending upload must be cancelled, not left hanging or
        // filled.
        val callback = ValueCallback<Array<Uri>> { value -> answered = value == null }
        activity.filePathCallback = callback
        val mainWeb = web
        // Runs the lifecycle in the order Android does; mainWeb keeps the shadow taken before
        // destroy.
        controller.pause().stop().destroy()

        assertTrue(answered)
        assertTrue(mainWeb.wasDestroyCalled())
        // Only the memory cache goes, so an offline relaunch can still load from the disk cache.
        assertTrue(mainWeb.wasClearCacheCalled())
        assertFalse(mainWeb.didClearCacheIncludeDiskFiles())
        assertTrue(shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }
}
