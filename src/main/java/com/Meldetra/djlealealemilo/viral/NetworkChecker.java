package com.Meldetra.djlealealemilo.viral;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up. The launcher activity hands it the application
 * context; until then it reports no connection.
 */
final class NetworkChecker {
    private static Context applicationContext;

    private NetworkChecker() {
    }

    static void setContext(Context context) {
        applicationContext = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        if (applicationContext == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)
                applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
