/*
 * Answers connectivity questions by asking ConnectivityManager for the active network on every
 * call, with nothing cached. init must have run first, since the static context is null until
 * then.
 */
package com.mivorio.dev614087.app1011267;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network's state. MivorioApplication hands over the context at start.
 */
public final class NetworkState {

    private static Context context;

    static void init(Context context) {
        // The application context is kept so that the static field holds no activity.
        NetworkState.context = context.getApplicationContext();
    }

    /**
     * A type of -1 accepts any network.
     */
    private static boolean isConnected(int type) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Only the active network is checked: while Wi-Fi is active, isMobile is false even if
        // mobile data is also up.
        return info != null && info.isConnected() && (type < 0 || info.getType() == type);
    }

    public static boolean isConnected() {
        return isConnected(-1);
    }

    public static boolean isWifi() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobile() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }
}
