/*
 * Stand-in for the push client's AirBopIntentService, which registers the device on the push
 * server. No push server can be had: the task's outcome is kept in local preferences.
 */
package com.mivorio.dev233649.app217592;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class AirBopIntentService extends IntentService {

    public AirBopIntentService() {
        super("AirBopIntentService");
    }

    public static void enqueueTask(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        getSharedPreferences("gcm_stub", MODE_PRIVATE).edit()
                .putBoolean("onServer", intent.getBooleanExtra("REG_TASK", false)).apply();
    }
}
