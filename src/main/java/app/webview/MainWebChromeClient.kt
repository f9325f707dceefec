/*
 * Routes WebView browser events either to MainActivity (mode 1, the main window) or to the
 * platform defaults (mode 0, child windows). A popup opens in a child WebView, which is stored in
 * activity.pendingWebView and handed back through the WebViewTransport message; closing a window
 * clears that reference. Fullscreen video attaches the custom view to the activity's root
 * ConstraintLayout and hides the main webView, and hiding it reverses both steps. Geolocation and
 * media permissions go only to https pages on the two listed hosts, and file chooser requests pass
 * through activity.filePathCallback and fileChooserLauncher.
 */
package app.webview

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.constraintlayout.widget.ConstraintLayout

import www.gzpu.com.MainActivity

// mode 为 0 时用于子窗口, 为 1 时用于主窗口
class MainWebChromeClient(
    val activity: MainActivity,
    val mode: Int,
) : WebChromeClient() {

    override fun onCloseWindow(window: WebView) {
        if (mode != 0) super.onCloseWindow(window)

        // This line runs in both modes, so closing any window drops the stored child WebView
        // reference.
        activity.pendingWebView = null
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        if (mode != 1) return super.onConsoleMessage(consoleMessage)

        Log.d(
            "WebView", consoleMessage.message() + " -- From line " +
                    consoleMessage.lineNumber() + " of " + consoleMessage.sourceId()
        )

        // Returning true marks the message as handled once it has been logged under the WebView
        // tag.
        return true
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        if (mode != 1) return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

        //在新窗口打开url
        val childWebView = WebView(activity)
        val settings: WebSettings = childWebView.settings
        settings.javaScriptEnabled = true //支持js
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true) //支持打开新窗口
        settings.domStorageEnabled = true //设置适应Html5的一些方法

        childWebView.webViewClient = UrlOverrideClient()

        // Mode 0 sends the child's own popups, console messages, fullscreen and permission events
        // to the default handling.
        childWebView.webChromeClient = MainWebChromeClient(activity, 0)

        activity.pendingWebView = childWebView //将这个临时的WebView保存起来
        (resultMsg.obj as WebView.WebViewTransport).webView = childWebView
        // The transport must hold the child before sendToTarget, because the message is what
        // delivers it to the opener. Returning true tells WebView that a window was created.
        resultMsg.sendToTarget()  //让webview打开新的网站
        return true
    }

    //视频自定义全屏
    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        if (mode != 1) {
            super.onShowCustomView(view, callback)
            return
        }

        // 隐藏系统栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                SystemBarsHelper.setSwipeBarsBehavior(this)
            }
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }

        activity.apply {
            val viewLayoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            (binding.root as ConstraintLayout).addView(view, viewLayoutParams)
            // The custom view is added last, and onHideCustomView relies on that when it removes
            // the final child.
            webView.visibility = View.GONE
        }
    }

    override fun onHideCustomView() {
        if (mode != 1) {
            super.onHideCustomView()
            return
        }

        // 恢复系统栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window.insetsController?.apply {
                show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            }
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }

        // 移除全屏视图
        activity.apply {
            val viewGroup = binding.root as ConstraintLayout
            // This assumes the fullscreen view is still the root's last child. With childCount 3,
            // the child at index 2 is removed.
            val surplusView = viewGroup.getChildAt(viewGroup.childCount - 1)
            (binding.root as ConstraintLayout).removeView(surplusView)
            webView.visibility = View.VISIBLE
        }
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback,
    ) {
        if (mode != 1) {
            super.onGeolocationPermissionsShowPrompt(origin, callback)
            return
        }

        // Permission is granted only to a portal origin, and the last argument is false so the
        // decision is not retained.
        callback(origin, isPortalOrigin(Uri.parse(origin)), false)
    }

    override fun onPermissionRequest(request: PermissionRequest) { //手机获取权限,只授权给门户自己的页面
        if (mode != 1) {
            super.onPermissionRequest(request)
            return
        }

        // A portal origin gets every resource it requested, and any other origin is denied
        // outright rather than left pending.
        request.apply { if (isPortalOrigin(origin)) grant(resources) else deny() }
    }

    // 定位、相机和麦克风只给门户自己的 https 页面, 其他来源拒绝
    private fun isPortalOrigin(origin: Uri) =
        origin.scheme == "https" && origin.host in listOf("portal.example", "webapp.example")

    //重写标志任务栏和加载进度条的方法
    override fun onProgressChanged(view: WebView, newProgress: Int) {  //加载进度回调方法
        super.onProgressChanged(view, newProgress)
        if (mode != 1) return

        activity.progressBar.apply {
            // Any value below 100 shows the bar and updates it, and 100 hides it. For example, 40
            // followed by 100 ends with the bar gone.
            if (newProgress < 100) {
                visibility = View.VISIBLE
                progress = newProgress
            } else {
                visibility = View.GONE
            }
        }
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        super.onReceivedTitle(view, title)
        if (mode != 1) return

        // Only the main window's page title reaches the action bar, and nothing happens if the
        // activity has no action bar.
        activity.supportActionBar?.title = title
    }

    override fun onShowFileChooser(
        webView: WebView,                   //WebView对象
        filePathCallback: ValueCallback<Array<Uri>>, //接收选择完成之后文件场景值的对象
        fileChooserParams: WebChromeClient.FileChooserParams //参数对象
    ): Boolean {
        if (mode != 1) return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)

        activity.apply {
            this.filePathCallback?.also {
                // A callback left over from an earlier chooser is answered with null first, so
                // that request is finished before this one replaces it.
                it.onReceiveValue(null) //避免造成阻塞
            }

            this.filePathCallback = filePathCallback      //接住请求

            var returnValue = false
            try {
                val acceptTypes = fileChooserParams.acceptTypes // 符合要求的文件类型 请注意,!可能返回[],
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE) // 能打开的标准
                    type = if (acceptTypes.isNotEmpty() && acceptTypes[0].isNotEmpty())
                        acceptTypes[0]
                    else
                        "*/*"
                    if (fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)     //可以多选
                    if (acceptTypes.size > 1)
                        putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)  //允许多个MIME类型
                }

                fileChooserLauncher.launch(Intent.createChooser(intent, "选择文件")) //这里的title:选择文件 对话框标题,(也就是你选择打开文件时候跳出的那个对话框的标题)
                // Returning true tells WebView that this client will answer filePathCallback.
                returnValue = true
            } catch (e: Exception) {
                e.printStackTrace()

                // On any failure the stored callback is cleared and false is returned, so no
                // callback from this request is kept.
                this.filePathCallback = null        //释放危险操作对象引用
            }
            return returnValue
        }
    }
}
