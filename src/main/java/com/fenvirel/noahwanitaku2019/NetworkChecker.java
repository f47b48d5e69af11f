/*
 * Static network checks backed by one stored context; until setContext runs, both checks answer
 * false.
 */
package com.fenvirel.noahwanitaku2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers from the ConnectivityManager of the context that the application hands in. */
public final class NetworkChecker {

    /**
     * Static, so one setContext call serves every caller in the process.
     */
    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isOnline() {
        ConnectivityManager cm = connectivity();
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads start on their own only on a network that is not metered. */
    public static boolean isAutoDownloadAllowed() {
        // isOnline is false whenever connectivity() is null, so the short circuit keeps the second
        // call from running on null.
        return isOnline() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
