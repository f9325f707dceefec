/*
 * Exercises the chrome client through the WebChromeClient callbacks the WebView would call: file
 * uploads through a system chooser, pop-up windows in a child WebView, full-screen video,
 * origin-checked permission prompts, console messages and titles. Uploads are answered with
 * receiveResult, which feeds a result back as if the chooser had returned.
 */
package www.gzpu.com

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowInsetsController
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.webview.MainWebChromeClient
import app.webview.UrlOverrideClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChromeClientTest : MainActivityTest() {
    /**
     * Read fresh each time, so it follows the client the activity set on its WebView.
     */
    private val chrome: WebChromeClient get() = activity.webView.webChromeClient!!

    /**
     * Records every answer in order, null for a cancel, so tests can check the page was answered
     * exactly once.
     */
    private class Answers : ValueCallback<Array<Uri>> {
        val values = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) {
            values += value?.toList()
        }
    }

    /**
     * Opens a chooser for the given mode and accept types and returns the intent the activity
     * started for a result; onShowFileChooser must return true to claim the request.
     */
    private fun choose(answers: Answers, mode: Int, vararg types: String): Intent {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        assertTrue(chrome.onShowFileChooser(activity.webView, answers, params))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun answer(chooser: Intent, resultCode: Int, data: Intent?) =
        shadowOf(activity).receiveResult(chooser, resultCode, data)

    /**
     * The chooser wraps the real pick intent under EXTRA_INTENT.
     */
    private val Intent.chosen: Intent get() = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun uploadLaunchesChooserAndAnswersThePageOnceWithEveryUri() {
        val first = Answers()
        choose(first, WebChromeClient.FileChooserParams.MODE_OPEN, "image/*")
        val second = Answers()
        val chooser = choose(second, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "video/*")
        // Opening a second chooser while the first waits answers the first with null, so that page
        // is not left waiting.
        assertEquals(listOf<List<Uri>?>(null), first.values)

        // Multi-select uses GET_CONTENT with the first accept type as its type and all types as
        // EXTRA_MIME_TYPES.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.chosen.action)
        assertEquals("image/*", chooser.chosen.type)
        assertTrue(chooser.chosen.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertArrayEquals(arrayOf("image/*", "video/*"), chooser.chosen.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        val picked = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        val clip = ClipData.newRawUri("files", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        // Both URIs come from clipData, in order; the repeated result no longer reaches the page,
        // since the callback was cleared after the first.
        answer(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        answer(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf<List<Uri>?>(picked), second.values)
        assertNull(activity.filePathCallback)
    }

    @Test
    fun uploadWithoutTypesGivesOneUriFromDataOrNullOnCancel() {
        val single = Answers()
        val chooser = choose(single, WebChromeClient.FileChooserParams.MODE_OPEN)
        // No accept types falls back to any type, with neither the multiple nor the MIME types
        // extra set.
        assertEquals("*/*", chooser.chosen.type)
        assertFalse(chooser.chosen.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
        assertFalse(chooser.chosen.hasExtra(Intent.EXTRA_MIME_TYPES))
        // Without clipData the single URI comes from the result's data.
        answer(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/3")))
        assertEquals(listOf<List<Uri>?>(listOf(Uri.parse("content://media/3"))), single.values)

        val cancelled = Answers()
        // A cancel with no data answers null.
        answer(choose(cancelled, WebChromeClient.FileChooserParams.MODE_OPEN), Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null), cancelled.values)
    }

    @Test
    fun popUpOpensChildWebViewThatStaysInsideAndClosesWindow() {
        val transport = activity.webView.WebViewTransport()
        // The child WebView comes back through the transport this message carries, as in the
        // platform's pop-up handshake.
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, message))

        val child = transport.webView
        // The activity keeps the child as pendingWebView until the child's window closes.
        assertSame(child, activity.pendingWebView)
        assertTrue(child.webViewClient is UrlOverrideClient)
        assertEquals(0, (child.webChromeClient as MainWebChromeClient).mode)
        // The client loads a link itself, so it tells the WebView not to load it a second time.
        assertTrue(child.webViewClient.shouldOverrideUrlLoading(child, request("https://portal.example/news")))
        assertEquals("https://portal.example/news", shadowOf(child).lastLoadedUrl)

        child.webChromeClient!!.onCloseWindow(child)
        assertNull(activity.pendingWebView)
    }

    @Test
    fun fullScreenVideoCoversTheRootAndHidingRestoresTheWebView() {
        // The video view goes on top of the root while the WebView is hidden, and the system bars
        // come back only with a swipe.
        val video = View(activity)
        chrome.onShowCustomView(video, object : WebChromeClient.CustomViewCallback {
            override fun onCustomViewHidden() {}
        })
        assertSame(video, activity.binding.root.getChildAt(activity.binding.root.childCount - 1))
        assertEquals(View.GONE, activity.webView.visibility)
        assertEquals(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.window.insetsController!!.systemBarsBehavior
        )

        // Hiding detaches the video and shows the WebView again.
        chrome.onHideCustomView()
        assertEquals(null, video.parent)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun portalRequestsAreGrantedOtherOriginsDeniedConsoleLoggedAndTitled() {
        // Geolocation is allowed for the portal origin and refused for any other.
        val located = mutableListOf<Boolean>()
        val locate = GeolocationPermissions.Callback { _, allow, _ -> located += allow }
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example/", locate)
        chrome.onGeolocationPermissionsShowPrompt("https://tracker.example/", locate)
        assertEquals(listOf(true, false), located)

        val answers = mutableListOf<List<String>?>()
        // The webapp origin gets exactly the resources it asked for; the other origin is denied
        // outright.
        for (origin in listOf("https://webapp.example", "https://tracker.example")) {
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answers += resources.toList() }
                override fun deny() { answers += null }
            })
        }
        assertEquals(listOf(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), null), answers)

        // Returning true marks the console message as handled.
        assertTrue(chrome.onConsoleMessage(ConsoleMessage("hi", "app.js", 3, ConsoleMessage.MessageLevel.LOG)))
        // The page title becomes the action bar title.
        chrome.onReceivedTitle(activity.webView, "课表")
        assertEquals("课表", activity.supportActionBar!!.title)
    }
}
