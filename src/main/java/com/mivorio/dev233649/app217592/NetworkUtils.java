package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks of the YouTube service; the network-state permission is looked up once and
 * kept in the two static fields.
 */
public class NetworkUtils {

    public static boolean permissionChecked = false;
    public static boolean hasNetworkStatePermission = false;

    /** True for URLs that are read without the network. */
    public static boolean isLocalUrl(String url) {
        // Matched by scheme prefix and case-sensitive; a null URL throws.
        return url.startsWith("file:") || url.startsWith("content:") || url.startsWith("android.resource:");
    }

    public static boolean hasPermission(Context context, String permission) {
        // During a binder call this checks the calling process, otherwise this app.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
