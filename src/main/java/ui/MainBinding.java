/*
 * Bundles the main layout's views as final references, so MainActivity and its helpers share one
 * lookup.
 */
package ui;

import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The views of activity_main, looked up once by MainActivity.
 */
public final class MainBinding {
    /**
     * Gets the system bar padding and, during full-screen video, holds the video view as its last
     * child.
     */
    public final ConstraintLayout root;
    public final ConstraintLayout rootLayout;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final WebView webView;

    public MainBinding(ConstraintLayout root, ConstraintLayout rootLayout,
                       SwipeRefreshLayout swipeRefreshLayout, WebView webView) {
        this.root = root;
        this.rootLayout = rootLayout;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.webView = webView;
    }
}
