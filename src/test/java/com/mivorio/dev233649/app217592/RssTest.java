/*
 * Robolectric tests of the RSS screens. Each test opens a screen through the launcher list, holds
 * back the feed downloads that AsyncTask would run, then releases them with finishLoads and checks
 * the spinner, the cards, the item pages and the stored items. setUp starts the local stub server
 * and swaps the AsyncTask executor for the loads queue, so a test decides exactly when a download
 * runs. The last test calls the feed parser directly on an inline feed.
 */
package com.mivorio.dev233649.app217592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RssTest {

    /** Feed downloads wait here until the test lets them run. */
    private final List<Runnable> loads = new ArrayList<>();

    /**
     * Runs before every test. The executor override must be in place before any screen is opened,
     * or the first load would not pass through the queue.
     */
    @Before
    public void setUp() throws Exception {
        // start returns early when something already answers on port 8089, so calling it before
        // each test costs little.
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
    }

    /**
     * Takes downloads from the front of the queue until it is empty, so a load that queues another
     * is run too. Idling the main looper then delivers the results they posted, such as the
     * spinner stopping and new adapter items.
     */
    private void finishLoads() {
        while (!loads.isEmpty()) {
            loads.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen the way the launcher does: a tap on its row. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        // The dashboard's string array lists activity class names in row order. indexOf gives the
        // row whose class name matches cls, and that index is what performItemClick taps.
        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        shadowOf((ListView) dashboard.findViewById(R.id.list)).performItemClick(Arrays.asList(classes).indexOf(cls.getName()));
        // The intent the dashboard fired is handed to the new screen, so it sees the same extras
        // as when launched in the app. setup takes the screen through create, start and resume.
        return Robolectric.buildActivity(cls, shadowOf(dashboard).getNextStartedActivity()).setup();
    }

    private static SwipeRefreshLayout spinner(Activity activity) {
        return (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
    }

    private static View card(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The RecyclerView builds view holders only once it has been measured and laid out. A
        // fixed 480 by 4000 pixel box is tall enough for all four cards to be bound, so
        // findViewHolderForAdapterPosition finds them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFeedAsCards() throws Exception {
        Rss32377 screen = open(Rss32377.class).get();
        assertEquals("Town News", screen.getSupportActionBar().getTitle());
        // The download is still waiting in the queue, so the spinner must already show before any
        // data exists.
        assertTrue(spinner(screen).isRefreshing());
        finishLoads();
        assertFalse(spinner(screen).isRefreshing());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        View first = card(screen, 0);
        assertEquals("Town News: story 1", text(first, R.id.title_text));
        assertEquals("Story 1 of town news, in short.", text(first, R.id.description_text));
        // This screen's cards carry no date view at all, unlike the cards checked in
        // cardOpensItemPagesAndUpReturns.
        assertNull(first.findViewById(R.id.date_text));
        ImageView image = (ImageView) first.findViewById(R.id.image);
        // The image arrives outside the loads queue. The test polls up to 100 times with 50 ms
        // sleeps, about five seconds in all, and idles the main looper each time so a posted
        // bitmap can land.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
        // The fourth card's image view is GONE, so a card without a picture takes no image space.
        assertEquals(View.GONE, card(screen, 3).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void pullAndMenuReloadFeed() {
        Rss83349 screen = open(Rss83349.class).get();
        finishLoads();
        ArrayList<RSSItem> firstLoad = screen.items;

        // Calls the listener the screen registered on the SwipeRefreshLayout, read from its
        // private mListener field. This is what a pull gesture would trigger.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(spinner(screen), "mListener").onRefresh();
        assertTrue(spinner(screen).isRefreshing());
        // A pull must queue exactly one download.
        assertEquals(1, loads.size());
        finishLoads();
        assertFalse(spinner(screen).isRefreshing());
        // This is a reference comparison: a reload replaces the items list with a new one rather
        // than refilling the old one.
        assertTrue(screen.items != firstLoad);
        assertEquals(4, screen.items.size());

        ArrayList<RSSItem> secondLoad = screen.items;
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The toolbar refresh item takes the same path as the pull: spinner on, one load, a new
        // list.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        assertTrue(spinner(screen).isRefreshing());
        finishLoads();
        assertFalse(spinner(screen).isRefreshing());
        assertTrue(screen.items != secondLoad);
    }

    @Test
    public void cardOpensItemPagesAndUpReturns() {
        Rss83393 screen = open(Rss83393.class).get();
        finishLoads();
        View second = card(screen, 1);
        // The expected date is built with the same MEDIUM date format, so the check holds in any
        // locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(screen.items.get(1).date),
                text(second, R.id.date_text));
        second.performClick();

        Intent intent = shadowOf(screen).getNextStartedActivity();
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        assertEquals("Club Updates", detail.getSupportActionBar().getTitle());
        WebViewPager pager = (WebViewPager) detail.findViewById(R.id.pager);
        // The pager opens on index 1, the tapped card. Each page's base URL is its item link,
        // which pageFor uses to find it.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pageFor(pager, "http://localhost:8089/rss/page/22.html").contains(">Club Updates: story 2</a>"));

        // Moving to index 2 and idling lets the pager create the WebView for the third item, whose
        // HTML must hold its title and its image path.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        String third = pageFor(pager, "http://localhost:8089/rss/page/23.html");
        assertTrue(third.contains("Club Updates: story 3") && third.contains("media/3.png"));

        // The Up button starts the list screen with CLEAR_TOP and SINGLE_TOP, so an existing list
        // instance is brought forward, and it finishes the detail screen.
        assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(detail).getNextStartedActivity();
        assertEquals(Rss83393.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        assertTrue(detail.isFinishing());
    }

    /**
     * Scans the pager's current children, each an ExtendedWebView, for the one whose last
     * loadDataWithBaseURL call used link as its base URL. Only pages the pager has already created
     * can match, and no match fails the test.
     */
    private static String pageFor(ViewGroup pager, String link) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((ExtendedWebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL();
            if (link.equals(page.baseUrl)) {
                return page.data;
            }
        }
        throw new AssertionError("no page for " + link);
    }

    @Test
    public void unreachableFeedEndsSpinnerAndScreenStaysUsable() throws Exception {
        // With the server down the feed download fails. The screen must still end the spinner,
        // show no cards and stay open.
        StubServer.stop();
        try {
            Rss48453 screen = open(Rss48453.class).get();
            finishLoads();
            assertFalse(spinner(screen).isRefreshing());
            assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertFalse(screen.isFinishing());

            // Once the server is back, the menu refresh loads all four items, so a failed load
            // leaves the screen able to retry.
            StubServer.start();
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            finishLoads();
            assertEquals(4, screen.items.size());
        } finally {
            // Restarts the server even when an assertion above fails, so later tests find it up.
            // start does nothing if the server is already running.
            StubServer.start();
        }
    }

    @Test
    public void rotationKeepsItemsWithoutReload() {
        ActivityController<Rss82609> controller = open(Rss82609.class);
        finishLoads();
        ArrayList<RSSItem> items = controller.get().items;
        // recreate destroys and rebuilds the activity as a configuration change does. No new
        // download is queued, yet the new instance holds the same items, so they are carried
        // across rather than fetched again.
        controller.recreate();
        assertTrue(loads.isEmpty());
        assertEquals(items.size(), controller.get().items.size());
        assertEquals(items.get(0).title, controller.get().items.get(0).title);
        assertFalse(spinner(controller.get()).isRefreshing());
    }

    @Test
    public void parserReadsFieldsAndEachMediaForm() throws Exception {
        // Three items cover the media forms: two enclosures of which only the image one is used,
        // media:content alongside a thumbnail, and a thumbnail alone. The description holds
        // escaped markup.
        String feed = "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Feed</title>"
                + "<item><title>a</title><link>http://h/a</link><description>&lt;p&gt;x&lt;/p&gt;</description>"
                + "<pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://h/a.mp3\" type=\"audio/mpeg\"/><enclosure url=\"http://h/a.png\" type=\"image/png\"/></item>"
                + "<item><title>b</title><media:content url=\"http://h/b.png\"/><media:thumbnail url=\"http://h/t.png\"/></item>"
                + "<item><title>c</title><media:thumbnail url=\"http://h/c.png\"/></item></channel></rss>";
        List<RSSItem> items = RSSFeedParser.parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), true);
        assertEquals(3, items.size());
        assertEquals("http://h/a", items.get(0).link);
        // The escaped entities come back as markup, not as text with ampersands.
        assertEquals("<p>x</p>", items.get(0).description);
        // The pubDate carries its GMT zone, so it must parse to this epoch millisecond value
        // whatever the machine's own zone.
        assertEquals(1055217600000L, items.get(0).date.getTime());
        // The audio enclosure is passed over and the image enclosure after it is used.
        assertEquals("http://h/a.png", items.get(0).mediaUrl);
        // Item b has no pubDate, so its date stays null and the parse still succeeds.
        assertNull(items.get(1).date);
        // When both appear, media:content is taken over media:thumbnail.
        assertEquals("http://h/b.png", items.get(1).mediaUrl);
        assertEquals("http://h/c.png", items.get(2).mediaUrl);

        // With the second argument false, no media URL is read from any form.
        List<RSSItem> plain = RSSFeedParser.parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), false);
        assertNull(plain.get(0).mediaUrl);
        assertNull(plain.get(2).mediaUrl);
    }
}
