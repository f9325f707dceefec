/*
 * Forwards connectivity changes from ConnectivityManager to MainActivity. Each callback posts a
 * MainActivityTask to the UI thread. A network becoming available posts action 1 to recover from
 * an error page, a capability change posts action 2 to update the cache mode, and a lost network
 * posts action 3 for the offline toast and cache-only mode.
 */
package app.webview;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import www.gzpu.com.MainActivity;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkStateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAvailable(Network network) {

        super.onAvailable(network);
        MainActivity activity = this.activity;
        activity.runOnUiThread(new MainActivityTask(activity, 1));
    }

    @Override
    public final void onCapabilitiesChanged(Network network,
                                            NetworkCapabilities capabilities) {

        super.onCapabilitiesChanged(network, capabilities);

        boolean hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

        MainActivity activity = this.activity;
        // Written before the task is posted, so the task reads the new value; switching to mobile
        // data, for example, stores false and leads to LOAD_CACHE_ELSE_NETWORK.
        activity.isWifiConnected = hasWifi;

        activity.runOnUiThread(new MainActivityTask(activity, 2));
    }

    @Override
    public final void onLost(Network network) {

        super.onLost(network);
        MainActivity activity = this.activity;
        activity.runOnUiThread(new MainActivityTask(activity, 3));
    }
}
