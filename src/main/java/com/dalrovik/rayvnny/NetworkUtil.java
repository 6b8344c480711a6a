package com.dalrovik.rayvnny;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state of the device, read through the application's ConnectivityManager. */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    /** True while a network is connected or connecting. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        // Connecting counts as available here, unlike in isDownloadAllowed.
        return info != null && info.isConnectedOrConnecting();
    }

    /** A download may start only on a network that is connected now. */
    public static boolean isDownloadAllowed() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        try {
            // The callers hold no Context, so the running application is asked for its own.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            // No active network gives null, which both callers read as false.
            return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
