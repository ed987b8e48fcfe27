/*
 * Decides at process start whether push notifications may run, using a stored or freshly checked
 * region flag, and keeps device registration in line with the "enable_notifications" preference.
 * onCreate takes one of two paths. initServices listens for preference changes, prepares
 * GCMRegistrar and pushManager, then syncs registration. applyStartupPreferences forces the
 * preference off and unregisters. Registration and unregistration are not sent from here; the
 * registration id is handed to AirBopIntentService with a REG_TASK flag of true or false.
 * pushManager must be assigned before startNotifications runs.
 */
package com.mivorio.dev233649.app217592;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

public class AirBopApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * areNotificationsEnabled reads this key with a default of true, but applyStartupPreferences
     * reads it with a default of false, so an absent key counts as on for the first and off for
     * the second.
     */
    private static String NOTIFICATIONS_PREF_KEY = "enable_notifications";
    protected PushManager pushManager = null;

    /**
     * The listener is registered first so later toggles of the key reach
     * onSharedPreferenceChanged. The GCMRegistrar calls run in this fixed order before pushManager
     * is created and syncRegistration reads the current setting.
     */
    private void initServices(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);

        GCMRegistrar.a(context);
        GCMRegistrar.b(context);
        GCMRegistrar.i(context);

        pushManager = PushManager.getInstance("");
        syncRegistration();
    }

    private boolean areNotificationsEnabled() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPrefs.getBoolean(NOTIFICATIONS_PREF_KEY, true);
    }

    /**
     * Enabled means start push and register. Disabled unregisters only when GCMRegistrar.g reports
     * true, so otherwise nothing is enqueued.
     */
    private void syncRegistration() {
        if (areNotificationsEnabled()) {
            startNotifications();
        } else {
            if (GCMRegistrar.g(this)) {
                unregisterDevice();
            }
        }
    }

    /**
     * Whatever the stored value, the key ends up false. An absent key is written false. A true key
     * is flipped to false and, if GCMRegistrar.g holds, the device is unregistered. A false key is
     * left as is. onCreate never registers the listener on this path, so these writes do not call
     * back into syncRegistration.
     */
    private void applyStartupPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.contains(NOTIFICATIONS_PREF_KEY)) {
            if (prefs.getBoolean(NOTIFICATIONS_PREF_KEY, false)) {
                disableNotificationsPreference(context);
                if (GCMRegistrar.g(context)) {
                    // pushManager is still null on this path, so it is fetched before
                    // unregisterDevice.
                    pushManager = PushManager.getInstance("");
                    unregisterDevice();
                }
            }
        } else {
            disableNotificationsPreference(context);
        }
    }

    private void startNotifications() {
        PushManager.init(getApplicationContext());
        pushManager.start(getApplicationContext());
        registerDevice();
    }

    private static void disableNotificationsPreference(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(AirBopApplication.NOTIFICATIONS_PREF_KEY, false);
        editor.apply();
    }

    /**
     * An empty id means no registration yet, so one is requested from GCM and nothing is enqueued.
     * With an id, the server task is enqueued only when GCMRegistrar.g is false.
     */
    private void registerDevice() {
        Context context = getApplicationContext();
        String regId = GCMRegistrar.getRegistrationId(context);
        if (!regId.equals("")) {
            if (!GCMRegistrar.g(context)) {
                Intent intent = new Intent(AirBopApplication.this, AirBopIntentService.class);
                intent.putExtra("REG_ID", regId);
                intent.putExtra("REG_TASK", true);
                AirBopIntentService.enqueueTask(AirBopApplication.this, intent);
            }
        } else {
            GCMRegistrar.register(context, new String[]{"YOUR_GCM_SENDER_ID"});
        }
    }

    private void unregisterDevice() {
        String regId = GCMRegistrar.getRegistrationId(AirBopApplication.this);
        // With no stored id there is nothing to remove, so no task is enqueued.
        if (!regId.equals("")) {
            Intent intent = new Intent(AirBopApplication.this, AirBopIntentService.class);
            intent.putExtra("REG_ID", regId);
            intent.putExtra("REG_TASK", false);
            AirBopIntentService.enqueueTask(AirBopApplication.this, intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final Context app = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // While 'eu_country' is absent, the choice waits for the ConsentChecker callback. Once it
        // exists, the branch is taken at once: false starts services, true applies the startup
        // preferences.
        if (!prefs.contains("eu_country")) {
            // Determine the device's region first, then start push services accordingly
            ConsentChecker consentChecker = new ConsentChecker(this, new ConsentChecker.ConsentCallback() {
                @Override
                public final void onResult(String consent) {
                    boolean euDevice = ConsentStore.isEuCountry(consent);
                    ConsentStore.setEuCountry(app, euDevice);
                    if (!euDevice) {
                        initServices(app);
                    } else {
                        applyStartupPreferences(app);
                    }
                }
            });
            consentChecker.execute();
        } else {
            if (!prefs.getBoolean("eu_country", false)) {
                initServices(app);
            } else {
                applyStartupPreferences(app);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored; only the notifications toggle re-syncs registration.
        if (NOTIFICATIONS_PREF_KEY.equals(key)) {
            syncRegistration();
        }
    }
}
