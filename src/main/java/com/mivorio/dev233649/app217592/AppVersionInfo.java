/*
 * Returns the installed package's version name, or an empty string when the name is absent or the
 * package lookup fails.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's version from its package info.
 */
public class AppVersionInfo {

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // The version name may be unset, so null is turned into an empty string; callers never
            // get null.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
