/*
 * Answers whether the device is connected right now, using ConnectivityManager's active network.
 */
package com.syratix.adiya.one;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /**
     * @return True if there is an active, connected network
     */
    static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager counts as no network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
