/*
 * Stand-in for the analytics service: events and screen views are not sent anywhere.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;

public class Analytics {

    public static void logEvent(String category, String action, String label) {
    }

    public static void logScreenView(Context context, String screenName) {
    }
}
