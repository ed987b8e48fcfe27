package com.mivorio.dev233649.app217592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void launcherListsScreensAndOpensThem() {
        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        assertEquals("About Us", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(About59019.class.getName(), started.getComponent().getClassName());

        ActivityController<About59019> about = Robolectric.buildActivity(About59019.class, started).setup();
        assertNotNull(about.get().getSupportActionBar());
        about.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.get().isFinishing());
    }
}
