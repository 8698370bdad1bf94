/*
 * Reports whether the active network is connected, using the Application stored by
 * AudioApplication.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    public static boolean isConnected() {
        // AudioApplication.onCreate must have run, or instance is null.
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
