/*
 * Hosts one WebView that loads the portal page, with pull-to-refresh, a thin progress bar, a file
 * chooser launcher, a download listener, a JavaScript bridge, dark-mode support and network
 * monitoring. onCreate builds the view binding by hand, configures WebView settings and cookies,
 * and picks a cache mode from the current network before the first load. It then registers
 * back-press and default-network callbacks and asks for any runtime permissions not yet granted.
 * The fields are public, several with @JvmField, so the helper objects that receive `this` can
 * reach them. onDestroy reverses the network registration and tears down both WebViews, and
 * showErrorPage swaps in an inline HTML page whose button reloads the portal.
 */
package www.gzpu.com

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import insets.InsetsListener

import ui.BackPressCallback
import ui.MainBinding

import app.webview.DownloadHandler
import app.webview.FileChooserResultHandler
import app.webview.JsBridge
import app.webview.MainWebChromeClient
import app.webview.NetworkStateCallback
import app.webview.PageLoadClient

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Used as both the light and the dark scrim colour for SystemBarStyle.auto; as an ARGB
         * colour int, 0 is fully transparent.
         */
        const val DEFAULT_VALUE = 0

        @JvmStatic
        fun showToast(activity: MainActivity, message: String) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
    lateinit var binding: MainBinding
    lateinit var webView: WebView
    var isPageLoading: Boolean = false
    /**
     * Set to true by showErrorPage; nothing in this class resets it.
     */
    @JvmField var errorShown: Boolean = false
    @JvmField var suppressErrors = false
    lateinit var progressBar: ProgressBar
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Cached night-mode state: onConfigurationChanged compares against it so WebView darkening is
     * reapplied only on a real change, and showErrorPage reads it to pick the error page colours.
     */
    @JvmField var isDarkMode: Boolean = false
    /**
     * Written only in onCreate, and only when the active network has internet capability; it
     * chooses between LOAD_DEFAULT and LOAD_CACHE_ELSE_NETWORK.
     */
    @JvmField var isWifiConnected: Boolean = false
    /**
     * Pending file-input callback; onDestroy answers it with null so the page's chooser request
     * does not stay open after the activity is gone.
     */
    @JvmField var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Secondary WebView that onDestroy stops, empties and destroys before the main one.
     */
    var pendingWebView: WebView? = null
    lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    /**
     * Kept so onDestroy can unregister the exact instance passed to
     * registerDefaultNetworkCallback.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Masking isolates the night bits, e.g. a uiMode of 0x21 (normal type, night yes) masked
        // with 0x30 gives 0x20, which equals UI_MODE_NIGHT_YES, so the result is true.
        val isNightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        if (isDarkMode != isNightMode) {
            isDarkMode = isNightMode
            applyDarkMode(isDarkMode)
        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 初始化沉浸式系统栏
        enableEdgeToEdge(SystemBarStyle.auto(DEFAULT_VALUE,DEFAULT_VALUE))

        // Inflated with no parent and without attaching, so the root only gets layout params when
        // setContentView adds it.
        val view = layoutInflater.inflate(R.layout.activity_main,null,false)
        val rootLayout = view as ConstraintLayout
        // Look up the required child views among the root's children
        var swipeView: View? = null
        if (view is ViewGroup) {
            // Searches each direct child's subtree (including the child itself) and stops at the
            // first match; the root view itself is never checked.
            for (index in 0 until view.childCount) {
                swipeView = view.getChildAt(index).findViewById<View>(R.id.swipeRefreshLayout)
                if (swipeView != null) break
            }
        }
        // A layout without the refresh view fails here with the resource name in the message,
        // before any content is set.
        val swipeLayout = swipeView as SwipeRefreshLayout?
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.swipeRefreshLayout)
            )
        var webViewChild: View? = null
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                webViewChild = view.getChildAt(index).findViewById<View>(R.id.webView)
                if (webViewChild != null) break
            }
        }
        val childWebView = webViewChild as WebView?
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.webView)
            )
        // The root ConstraintLayout is passed twice, followed by the two views found above.
        binding=MainBinding(rootLayout, rootLayout, swipeLayout, childWebView)
        setContentView(binding.root)
        // Initial night-mode state, captured before applyDarkMode runs further down.
        isDarkMode= (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
               Configuration.UI_MODE_NIGHT_YES

        // Edge-to-edge drawing puts content under the system bars, so insets are handled on the
        // root.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, InsetsListener())
        webView=binding.webView
        swipeRefreshLayout = binding.swipeRefreshLayout
        // Horizontal bar created in code, 10 pixels tall, and hidden until shown; with no
        // constraints it sits at the root's top-left, and being added last it draws above the
        // other children.
        progressBar = ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal
        ).apply {
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                10
            )
            visibility = View.GONE
        }
        binding.root.addView(progressBar)
        // Pull-to-refresh simply reloads the current page.
        swipeRefreshLayout.setOnRefreshListener { webView.reload() }
        swipeRefreshLayout.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        // Register the activity result callback under a fresh request key
        val contract = ActivityResultContracts.StartActivityForResult()
        val resultCallback = FileChooserResultHandler(this)
        // registerForActivityResult has to run before the activity reaches STARTED, which is why
        // it happens in onCreate.
        fileChooserLauncher = registerForActivityResult(contract, resultCallback)

        webView = binding.webView
        with(webView.settings) {
            javaScriptEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            domStorageEnabled = true
            setSupportZoom(true)
            setBuiltInZoomControls(true)
            displayZoomControls = false
            // Only a starting value; both branches of the network check below replace the cache
            // mode before the first loadUrl.
            cacheMode = WebSettings.LOAD_NO_CACHE
            databaseEnabled = true
            setDatabasePath(
                applicationContext.getDatabasePath("webview.db").path
            )
            allowFileAccess = true
            domStorageEnabled = true
            allowContentAccess = true
            // Pages loaded from file URLs may not read other file URLs or content from any other
            // origin.
            allowFileAccessFromFileURLs = false
            setAllowUniversalAccessFromFileURLs(false)
            // With multiple windows on, window.open and target=_blank are routed to the
            // WebChromeClient's onCreateWindow rather than loading in place.
            setSupportMultipleWindows(true)
            setJavaScriptCanOpenWindowsAutomatically(true)
            setGeolocationEnabled(true)
            setMediaPlaybackRequiresUserGesture(false)
            mediaPlaybackRequiresUserGesture = false
            setSafeBrowsingEnabled(true)
            // Pins text zoom at 100 percent.
            textZoom = 100
            // Wide viewport plus overview mode lays out pages that lack a viewport meta tag at
            // desktop width and zooms out to fit the screen.
            useWideViewPort = true
            loadWithOverviewMode = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            setSaveFormData(false)
            setSavePassword(false)
            // Mobile Chrome-style user agent filled in with this device's Android release and
            // model.
            userAgentString = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/120.0.0.0 Mobile Safari/537.36"
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val cookieManager = CookieManager.getInstance()
        cookieManager.apply {
            setAcceptCookie(true)
            // Third-party cookie acceptance is a per-WebView setting, so it needs this WebView
            // instance.
            setAcceptThirdPartyCookies(webView, true)
            // Writes cookies held in memory to persistent storage.
            flush()
        }
        Log.d("WebView", "Cookie管理器配置完成")
        webView.setDownloadListener(DownloadHandler(this))
        // Page scripts reach the bridge as window.GzpuApp; only its methods annotated
        // @JavascriptInterface are exposed.
        webView.addJavascriptInterface(JsBridge(this), "GzpuApp")
        webView.webViewClient = PageLoadClient(this)
        webView.webChromeClient = MainWebChromeClient(this, 1)
        applyDarkMode(isDarkMode)
        var isNetworkAvailable = false
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        if (network != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            // A null capabilities object makes the comparison false, so the network counts as
            // unavailable.
            isNetworkAvailable = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            if (isNetworkAvailable) {
                isWifiConnected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }

        // Offline start: load from cache only. loadUrl is asynchronous and the WebView has no
        // history yet, so canGoBack is false here and the error page replaces the cached load.
        if (!isNetworkAvailable) {
            Toast.makeText(this, "网络连接不可用，尝试加载缓存内容", Toast.LENGTH_LONG).show()
            webView.settings.cacheMode = WebSettings.LOAD_CACHE_ONLY
            webView.loadUrl("https://portal.example")
            if (!webView.canGoBack()) {
                showErrorPage(webView,true)
            }
        } else {
            // Example: on Wi-Fi the normal cache rules apply; on mobile data any cached copy is
            // used even if stale, and the network is used only on a miss.
            webView.settings.cacheMode = if (isWifiConnected) {
                WebSettings.LOAD_DEFAULT
            } else {WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
            webView.loadUrl("https://portal.example")
        }
        // Callback is tied to this activity's lifecycle and is removed automatically when it is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))
        val stateCallback = NetworkStateCallback(this)
        networkCallback = stateCallback
        connectivityManager.registerDefaultNetworkCallback(stateCallback)
        // Collects only permissions not yet granted, so a second launch with everything granted
        // makes no request.
        val permissionsNeeded = mutableListOf<String>()
        if(ContextCompat.checkSelfPermission(
                this,
                "android.permission.RECEIVE_SMS"
            )
            != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.RECEIVE_SMS")
        }
        if(ContextCompat.checkSelfPermission(
                this,
                "android.permission.READ_SMS"
            )
            != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.READ_SMS")
        }
        if(ContextCompat.checkSelfPermission(this, "android.permission.CAMERA")
            != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.CAMERA")
        }
        if(ContextCompat.checkSelfPermission(
                this,
                "android.permission.ACCESS_FINE_LOCATION"
            )
            != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.ACCESS_FINE_LOCATION")
        }
        if(ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
            != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.RECORD_AUDIO")
        }
        // From Android 13, media access is split into image and video permissions; older versions
        // use READ_EXTERNAL_STORAGE instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.READ_MEDIA_IMAGES"
                )
                != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add("android.permission.READ_MEDIA_IMAGES")
            }
            if(ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.READ_MEDIA_VIDEO"
                )
                != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add("android.permission.READ_MEDIA_VIDEO")
            }
        } else {
            if(ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.READ_EXTERNAL_STORAGE"
                )
                != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add("android.permission.READ_EXTERNAL_STORAGE")
            }
        }
        if(permissionsNeeded.isNotEmpty()) {
            // Request code 1001 is the value onRequestPermissionsResult matches on.
            ActivityCompat.requestPermissions(
                this,
                permissionsNeeded.toTypedArray(),
                1001
            )
        }
    }

    /**
     * Teardown order: network callback, secondary WebView, pending file callback, then the main
     * WebView, with super.onDestroy last.
     */
    override fun onDestroy() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            // unregisterNetworkCallback throws if the callback is not registered; the exception is
            // only printed so teardown continues.
            networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        networkCallback = null
        pendingWebView?.apply {
            stopLoading()
            removeAllViews()
            destroy()
        }
        pendingWebView = null
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        webView.apply {
            stopLoading()
            clearHistory()
            // false clears only the in-memory cache and keeps disk cache files.
            clearCache(false)
            // Blank data is loaded before destroy so the current page stops running and its
            // content is released.
            loadDataWithBaseURL(null,"","text/html","utf-8",null)
            removeAllViews()
            destroy()
        }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults lines up with permissions by index. If the request is cancelled both arrays
        // are empty, no denial is found and no toast appears.
        if (requestCode == 1001) {
            val deniedPermissions = mutableListOf<String>()
            for (i in permissions.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i])
                }
            }
            if (deniedPermissions.isNotEmpty()) {
                Toast.makeText(this, "某些功能可能需要相应权限才能正常使用", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * API 33+ uses algorithmic darkening and API 29–32 uses forceDark; below API 29 nothing
     * changes.
     */
    fun applyDarkMode(isDarkMode: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            webView.settings.isAlgorithmicDarkeningAllowed = isDarkMode
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.settings.forceDark = if (isDarkMode) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
        }
    }

    fun showErrorPage(view: WebView, isNetworkError: Boolean) {
        // Set before loading so other code reading errorShown sees the error state at once.
        errorShown = true
        view.loadUrl("about:blank")
        val errorMessage = if (isNetworkError) "网络连接不可用" else "页面加载失败"
        val detailMessage = if (isNetworkError) "请检查您的网络设置后重试" else "请检查您的网络连接后重试"
        // On a network error, location.replace loads the portal without leaving the error page in
        // history; otherwise the href assignment adds a history entry, so back returns to the
        // error page.
        val retryAction = if (isNetworkError) "window.location.replace('https://portal.example')" else "window.location.href='https://portal.example'"

        // The base URL is null, so the page has no real origin; its colours follow isDarkMode as
        // it stands when this is called.
        view.loadDataWithBaseURL(
            null,
            """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body { 
                        font-family: Arial, sans-serif; 
                        text-align: center; 
                        padding: 50px 20px;
                        ${if (isDarkMode) "background-color: #121212; color: #ffffff;" else ""} 
                    }
                    .error-container { max-width: 500px; margin: 0 auto; }
                    .error-icon { font-size: 60px; margin-bottom: 20px; }
                    .error-title { 
                        font-size: 24px; 
                        margin-bottom: 15px; 
                        color: ${if (isDarkMode) "#ff6b6b" else "#e74c3c"}; 
                    }
                    .error-message { 
                        margin-bottom: 25px; 
                        color: ${if (isDarkMode) "#aaaaaa" else "#7f8c8d"}; 
                    }
                    .retry-button { 
                        background-color: #3498db; 
                        color: white; 
                        border: none;
                        padding: 10px 20px; 
                        border-radius: 5px; 
                        font-size: 16px;
                    }
                </style>
            </head>
            <body>
                <div class="error-container">
                    <div class="error-icon">⚠️</div>
                    <h1 class="error-title">${errorMessage}</h1>
                    <p class="error-message">${detailMessage}</p>
                    <button class="retry-button" onclick="${retryAction}">重新加载</button>
                </div>
            </body>
            </html>
        """.trimIndent(),
            "text/html",
            "UTF-8",
            null
        )
    }
}
