/*
 * Builds the shared starting point for the activity tests: a fake network state goes onto the
 * ConnectivityManager first, then MainActivity is driven through its full start-up.
 * MainActivityTest repeats this before every test and adds a helper for faking page requests.
 */
package www.gzpu.com

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as Android does: online (on Wi-Fi when [wifi]), or offline when [online] is false. */
fun startMainActivity(online: Boolean = true, wifi: Boolean = true): ActivityController<MainActivity> {
    // Offline leaves the active network without capabilities, which the activity treats as no
    // connection.
    if (online) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Internet without Wi-Fi stands for mobile data, which the activity answers with
        // cache-first loading.
        if (wifi) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Must come before setup(), since the activity reads the network while it starts.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The shared set-up of the job tests: MainActivity started online, and page requests to drive its clients. */
@RunWith(RobolectricTestRunner::class)
abstract class MainActivityTest {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    val web: ShadowWebView get() = shadowOf(activity.webView)

    @Before
    fun start() {
        controller = startMainActivity()
        activity = controller.get()
    }

    /**
     * A minimal GET request, never a redirect or a user gesture; mainFrame false makes it a
     * subresource load.
     */
    fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
