/*
 * Robolectric tests that drive three YouTube feed screens against StubServer, which setUp starts,
 * and check the list, thumbnails, paging, refresh gestures and error toasts. Each test opens a
 * screen, whose start queues a YouTubeService intent. nextRequest takes that intent from the
 * application's started-service queue; the test may edit it, and runService handles it on the test
 * thread. waitFor then polls until the adapter or views reflect the result. Tests share the
 * content provider, the page-token preferences and the toast record.
 */
package com.mivorio.dev233649.app217592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before any screen opens because the no-connection test
        // replaces the active network through the ConnectivityManager shadow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @Test
    public void openingEachScreenShowsTheFirstPageOfItsEndpoint() throws Exception {
        // The five arrays are parallel: entry i of each describes screen i, its request path, its
        // expected first title and its first video id.
        Class<?>[] screens = {Youtube31199.class, Youtube31200.class, Youtube31203.class};
        String[] endpoints = {"/playlistItems", "/channels", "/search"};
        String[] first = {"PL31199 video 25", "UU31200 video 12", "UC31203 video 15"};
        String[] ids = {"vPL31199_01", "vUU31200_01", "vUC31203_01"};
        for (int i = 0; i < screens.length; i++) {
            YouTubeActivityBase screen = open(screens[i]);
            Intent request = nextRequest();
            assertTrue(request.getStringExtra("URL").contains(endpoints[i] + "?"));
            runService(request);
            final RecyclerView list = screen.recyclerView;
            // Ten items is one page of a feed; the later paging tests build on this count.
            waitFor(() -> list.getAdapter().getItemCount() == 10);
            View card = firstCard(screen);
            assertEquals(first[i], ((TextView) card.findViewById(R.id.title_text)).getText().toString());
            assertTrue(((TextView) card.findViewById(R.id.date_text)).getText().toString().contains("2021"));
            final ImageView image = (ImageView) card.findViewById(R.id.image);
            // The image's tag holds the thumbnail URL built from StubServer.BASE and the video id,
            // which checks which image the card asked for before it arrives.
            assertEquals(StubServer.BASE + "/youtube/thumbs/" + ids[i] + ".png", image.getTag());
            // The thumbnail arrives asynchronously, so the drawable is polled rather than read at
            // once.
            waitFor(() -> image.getDrawable() != null);
            assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing());
        }
    }

    @Test
    public void pullDownReloadsTheFirstPageAndDropsVideosNoLongerInTheFeed() throws Exception {
        YouTubeActivityBase screen = open(Youtube31199.class);
        runService();
        ContentValues gone = new ContentValues();
        // Rows are keyed by the feed URL's hashCode, so this row joins this screen's list and the
        // count rises from 10 to 11. Its last_update of 1 is older than the rows just loaded.
        gone.put("channel_id", (long) screen.getFeedUrl().hashCode());
        gone.put("video_id", "gone");
        gone.put("title", "Gone video");
        gone.put("published_at", "2030-01-01T00:00:00Z");
        gone.put("last_update", 1L);
        app.getContentResolver().insert(YouTubeContract.Videos.CONTENT_URI, gone);
        final RecyclerView list = screen.recyclerView;
        waitFor(() -> list.getAdapter().getItemCount() == 11);

        pullDown(screen);
        Intent request = nextRequest();
        // The default is true, so a missing extra fails the check just as a next-page request
        // would.
        assertFalse(request.getBooleanExtra("NEXT_PAGE", true));
        runService(request);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("PL31199 video 25", ((TextView) firstCard(screen).findViewById(R.id.title_text)).getText().toString());

        // A pull-down whose request fails keeps the stored videos.
        pullDown(screen);
        request = nextRequest();
        // Rewriting the playlist id in the URL makes the server answer 404, which the toast text
        // then reports.
        request.putExtra("URL", request.getStringExtra("URL").replace("PL31199", "PLmissing"));
        runService(request);
        assertEquals("Videos could not be loaded (error 404)", ShadowToast.getTextOfLatestToast());
        // The provider still holds ten rows, so a failed refresh deletes nothing.
        assertEquals(10, app.getContentResolver().query(YouTubeContract.Videos.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void pullUpAtTheBottomAppendsTheNextPageAndScrollsToIt() throws Exception {
        YouTubeActivityBase screen = open(Youtube31199.class);
        runService();
        final RecyclerView list = screen.recyclerView;
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        firstCard(screen);
        // The list scrolls to its last item first; the bottom layout's pull-up is expected to
        // start from there.
        list.scrollToPosition(9);
        layout(screen);
        BottomSwipeRefreshLayout bottom = (BottomSwipeRefreshLayout) screen.findViewById(R.id.bottom_swipe_container);
        // This drag moves upward, from y 400 to y 200.
        drag(bottom, 400, 200);
        assertTrue(bottom.b);
        Intent request = nextRequest();
        assertTrue(request.getBooleanExtra("NEXT_PAGE", false));
        runService(request);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // The offset is read before the two seconds pass, so the later check shows that the list
        // scrolled on toward the appended items.
        int offset = list.computeVerticalScrollOffset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        layout(screen);
        assertFalse(bottom.b);
        assertTrue(list.computeVerticalScrollOffset() > offset);
    }

    @Test
    public void tappingAVideoOpensItsWatchUrlElseToasts() throws Exception {
        YouTubeActivityBase screen = open(Youtube31199.class);
        runService();
        final RecyclerView list = screen.recyclerView;
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        firstCard(screen).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.youtube.com/watch?v=vPL31199_01", view.getDataString());

        // With checkActivities on, startActivity throws when no activity resolves the intent, so
        // the second tap reaches the toast branch.
        shadowOf(app).checkActivities(true);
        firstCard(screen).performClick();
        assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutConnectionToastsAndKeepsTheList() throws Exception {
        YouTubeActivityBase screen = open(Youtube31199.class);
        runService();
        final RecyclerView list = screen.recyclerView;
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // A null active network makes the refresh that follows see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pullDown(screen);
        runService();
        assertEquals("No data connection", ShadowToast.getTextOfLatestToast());
        assertEquals(10, app.getContentResolver().query(YouTubeContract.Videos.CONTENT_URI, null, null, null, null).getCount());
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void pagingStopsAtTheFeedsEndAndServerErrorsToastTheirCode() throws Exception {
        YouTubeActivityBase screen = open(Youtube31200.class);
        runService();
        final RecyclerView list = screen.recyclerView;
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        screen.loadFeed(true, true);
        runService();
        // This feed holds 12 videos, so the second page adds only two.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        screen.loadFeed(true, true);
        runService();
        // Loading past the feed's end adds no rows and shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(12, app.getContentResolver().query(YouTubeContract.Videos.CONTENT_URI, null, null, null, null).getCount());
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing());

        // Page tokens are stored under the feed URL's hashCode. A token the server does not accept
        // turns the next page request into a 400.
        app.getSharedPreferences("com.mivorio.dev233649.app217592.YouTubePageTokens", 0).edit()
                .putString(String.valueOf(screen.getFeedUrl().hashCode()), "bogus").commit();
        screen.loadFeed(true, true);
        runService();
        assertEquals("Videos could not be loaded (error 400)", ShadowToast.getTextOfLatestToast());
    }

    private YouTubeActivityBase open(Class<?> screen) {
        Intent intent = new Intent().setClassName(app, screen.getName());
        // setup() runs create, start and resume, so the screen has already queued its first
        // service request when this returns.
        return (YouTubeActivityBase) Robolectric.buildActivity(screen.asSubclass(YouTubeActivityBase.class), intent).setup().get();
    }

    /** Runs the service request the screen made, as the system would. */
    private void runService() {
        runService(nextRequest());
    }

    private void runService(Intent request) {
        YouTubeService service = Robolectric.buildService(YouTubeService.class, request).create().get();
        // onHandleIntent is called directly on the test thread rather than on the service's
        // worker. Idling the main looper afterward delivers whatever the service posted back.
        service.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next start of YouTubeService (the app's start also starts its push service). */
    private Intent nextRequest() {
        Intent request;
        do {
            request = shadowOf(app).getNextStartedService();
            // The assertion ends the loop with a clear failure once the queue is empty, instead of
            // failing on a null intent.
            assertNotNull(request);
        } while (!YouTubeService.class.getName().equals(request.getComponent().getClassName()));
        return request;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // This allows up to 500 tries of 10 ms, about five seconds. The sleep gives background
        // threads time to work, and each idle runs what they posted to the main thread.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private static void layout(YouTubeActivityBase screen) {
        View root = screen.getWindow().getDecorView();
        // The window is not laid out on its own here, so it is given a fixed 320 by 470 frame
        // whenever views must have positions.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
    }

    private static View firstCard(YouTubeActivityBase screen) {
        layout(screen);
        // findViewHolderForAdapterPosition returns null when position 0 is not laid out. Two
        // passes are run so the first card exists before it is looked up.
        layout(screen);
        return screen.recyclerView.findViewHolderForAdapterPosition(0).itemView;
    }

    private static void pullDown(YouTubeActivityBase screen) {
        layout(screen);
        ViewGroup swipe = (ViewGroup) screen.findViewById(R.id.swipe_container);
        // The drag runs from y 10 to y 400, down nearly the whole 470-pixel frame.
        drag(swipe, 10, 400);
        // The spinner's settle animation calls the refresh listener when it ends, which happens as the
        // screen is drawn: let its time pass, then draw (an ended animation asks for one more frame).
        for (int i = 0; i < swipe.getChildCount(); i++) {
            Animation settle = swipe.getChildAt(i).getAnimation();
            if (settle != null) {
                // Moving the start time back by the duration plus 1 ms means the animation is
                // already over when the next draw reads it.
                settle.setStartTime(swipe.getChildAt(i).getDrawingTime() - settle.getDuration() - 1);
            }
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        swipe.getRootView().draw(canvas);
        swipe.getRootView().draw(canvas);
        // The refresh listener's work is posted, so the main looper is idled after drawing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(View view, float fromY, float toY) {
        // All events share one down time t and stay at x 100. Ten moves follow at 10 ms steps,
        // then the up at 120 ms. For example, with 10 and 400 the fifth move is at t+50 and y 10 +
        // 390·5/10 = 205.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }
}
