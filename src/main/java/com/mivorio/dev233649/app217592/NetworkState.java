/*
 * Static checks for a connected active network and for mounted external storage; isAvailable
 * relies on MivorioApplication.onCreate having stored the app context.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the external storage can be used.
 */
public class NetworkState {

    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isExternalStorageAvailable() {
        // A read-only mount reports a different state and counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
