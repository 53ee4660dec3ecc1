/*
 * Answers network questions from a ConnectivityManager that init() stores statically. Both queries
 * go through getNetwork, which yields a network only when the active one is connected.
 */
package com.lantavel.postmalonebestsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接检查。AudioCacheService 在 onCreate 中调用 init。
 */
final class ConnectivityChecker {
    private static ConnectivityManager connectivityManager;

    static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getNetwork() {
        // Before init() the manager is null, so every query reports no connection rather than
        // failing.
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * 指示是否有可用的网络连接。
     */
    static boolean isConnected() {
        return getNetwork() != null;
    }

    /**
     * 指示是否允许自动下载，即是否通过 Wi-Fi 连接。
     */
    static boolean isAutoDownloadAllowed() {
        NetworkInfo info = getNetwork();
        // Only TYPE_WIFI passes, so a mobile or any other connected type allows no automatic
        // download.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
