/*
 * Robolectric tests of the launcher, the two about screens and the first-start push registration.
 * Each activity is built from the intent its caller started, read from the caller's shadow, so the
 * tests follow the navigation the app performs. Failure paths are reached by making the
 * application's shadow reject intents that no activity handles.
 */
package com.mivorio.dev233649.app217592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void launcherListsScreensAndOpensThem() {
        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        // The list adapter's items are the screen titles, and row 0 is the about screen.
        assertEquals("About Us", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(About59019.class.getName(), started.getComponent().getClassName());

        // Built from the intent the click started, so any extras the launcher adds reach the
        // screen.
        ActivityController<About59019> about = Robolectric.buildActivity(About59019.class, started).setup();
        assertNotNull(about.get().getSupportActionBar());
        // Selecting home in the action bar must finish the screen.
        about.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.get().isFinishing());
    }

    @Test
    public void aboutScreenShowsTextsAndOpensSetLinks() {
        About59019 about = Robolectric.buildActivity(About59019.class).setup().get();
        assertEquals("Mivorio Sample", ((TextView) about.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.description)).getText().toString().contains("We bring you our feeds"));
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsLinkedIn).getVisibility());
        View website = about.findViewById(R.id.aboutUsWebsite);
        assertEquals(View.VISIBLE, website.getVisibility());

        website.performClick();
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:8089/web/about-website.html", opened.getDataString());

        // From here on, startActivity throws ActivityNotFoundException for intents no activity
        // resolves, as with this web link. That makes the screen show its fallback toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        website.performClick();
        assertEquals(about.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        // An app-scheme link gives a different toast, which names the URL that failed.
        about.openUrl("mivorio://open/Podcast29900");
        assertEquals(about.getString(R.string.failed_to_open_url, "mivorio://open/Podcast29900"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutAppScreenFromLauncherMenu() {
        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        MivorioAboutActivity about = Robolectric.buildActivity(MivorioAboutActivity.class, started).setup().get();

        // The title, version and build texts come from the app's resources, so changing them
        // breaks these checks.
        assertEquals("About Mivorio App", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 5.3.22/2.0", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());

        about.findViewById(R.id.mivorio_logo).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("http://www.mivorio.com/"));
        // After this the banner's link has no handler. This screen reports that with
        // error_loading_url rather than no_app_found_to_open_url.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.mivorio_banner).performClick();
        assertEquals(about.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());

        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void firstStartOutsideTheEuRegistersForPush() {
        Application app = RuntimeEnvironment.getApplication();
        // Running the main looper lets the application's posted startup work finish before the
        // checks.
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The fallback value is true, so this passes only when false was actually stored.
        assertFalse(prefs.getBoolean("eu_country", true));
        Intent task = shadowOf(app).getNextStartedService();
        assertEquals(AirBopIntentService.class.getName(), task.getComponent().getClassName());
        assertTrue(task.getBooleanExtra("REG_TASK", false));
        // Kept to show that a later start reuses the same registration id.
        String regId = task.getStringExtra("REG_ID");

        // a later start reads the stored region and sends the id that is not on the server yet
        app.onCreate();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(regId, again.getStringExtra("REG_ID"));
        assertTrue(again.getBooleanExtra("REG_TASK", false));

        // the host runs the task: the id is on the server, and turning notifications off unregisters it
        Robolectric.buildService(AirBopIntentService.class, again).create().get().onHandleIntent(again);
        prefs.edit().putBoolean("enable_notifications", false).commit();
        // The unregister task is the one with REG_TASK false. The fallback true makes a missing
        // extra fail.
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("REG_TASK", true));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void firstStartInTheEuTurnsNotificationsOff() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both fallbacks are the opposite of the expected values, so each value must have been
        // stored.
        assertTrue(prefs.getBoolean("eu_country", false));
        assertFalse(prefs.getBoolean("enable_notifications", true));
        // No registration service is started while notifications are off.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
