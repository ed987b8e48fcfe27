/*
 * Stand-in for the ad service: no ads are loaded or shown; a navigation held for an interstitial
 * goes ahead at once.
 */
package com.mivorio.dev233649.app217592;

import android.app.Activity;

public class AdManager {

    public static void loadContentAd() {
    }

    public static void setEnabled(boolean enabled) {
    }

    public static void onRestart() {
    }

    public static void navigate(Activity activity, PendingNavigation navigation) {
        navigation.activity.startActivity(navigation.intent);
    }

    public static void onActivityStopped(Activity activity) {
    }
}
