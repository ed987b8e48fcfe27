/*
 * Stand-in for the ad service's pending navigation: the screen to start once an ad is closed.
 */
package com.mivorio.dev233649.app217592;

import android.app.Activity;
import android.content.Intent;

public class PendingNavigation {

    final Activity activity;
    final Intent intent;

    public PendingNavigation(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }
}
