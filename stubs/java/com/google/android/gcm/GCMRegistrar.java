/*
 * Stand-in for the push library's GCMRegistrar (Google Cloud Messaging), which no registry serves.
 * It keeps the registration id and the "registered on server" flag in local preferences and hands
 * a new id to the app's AirBopIntentService, as the library's receiver would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mivorio.dev233649.app217592.AirBopIntentService;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFS = "gcm_stub";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Checks the device; nothing to check here. */
    public static void a(Context context) {
    }

    /** Checks the manifest; nothing to check here. */
    public static void b(Context context) {
    }

    /** Clears a stale id; ids here do not go stale. */
    public static void i(Context context) {
    }

    /** Whether the id is registered on the push server. */
    public static boolean g(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static void register(Context context, String... senderIds) {
        // The real library asks the GCM servers for this id, which arrives later by broadcast;
        // here a random id is made at once.
        String regId = UUID.randomUUID().toString();
        prefs(context).edit().putString("regId", regId).apply();
        Intent intent = new Intent(context, AirBopIntentService.class);
        intent.putExtra("REG_ID", regId);
        intent.putExtra("REG_TASK", true);
        AirBopIntentService.enqueueTask(context, intent);
    }
}
