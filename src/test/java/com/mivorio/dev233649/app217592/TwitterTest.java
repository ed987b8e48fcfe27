/*
 * Robolectric tests of the Twitter timeline screens against the local stub server. Each test opens
 * a screen, then waitFor idles the main looper until the screen's loading flag drops, because the
 * requests finish asynchronously. The tests check paging of older tweets, a refresh that puts
 * newer tweets first, the long-press menu, the stored rate-limit time, and how a failed or
 * cancelled request leaves the screen. One test edits a stub data file and restores it in a
 * finally block.
 */
package com.mivorio.dev233649.app217592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    @Before
    public void setUp() throws Exception {
        // Every test needs the server. start returns early when the server already answers.
        StubServer.start();
    }

    /** Starts a screen as the launcher does. */
    private static <T extends Activity> T open(Class<T> cls) {
        // The intent names the class directly instead of going through the launcher list. setup
        // runs create, start and resume, and by then the first request is under way.
        Context ctx = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(cls, new Intent().setClassName(ctx, cls.getName())).setup().get();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds in all. Each round idles the main
     * looper so results posted from background work are delivered. The final assert fails the test
     * with "timed out" if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Reads tweet ids in adapter order, newest first, so tests can compare order and look for
     * duplicates.
     */
    private static List<Long> ids(TweetAdapter adapter) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ids.add(adapter.getTweet(i).getId());
        }
        return ids;
    }

    private static RecyclerView recycler(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    @Test
    public void openShowsNewestTweetsOfAccountOrList() throws Exception {
        Twitter14072 account = open(Twitter14072.class);
        waitFor(() -> !account.loading);
        // The account timeline's first page holds 20 tweets, from id 1045 down to 1026, newest
        // first.
        assertEquals(20, account.adapter.getItemCount());
        assertEquals(1045L, (long) ids(account.adapter).get(0));
        assertEquals(1026L, (long) ids(account.adapter).get(19));
        assertFalse(((SwipeRefreshLayout) account.findViewById(R.id.swipe_container)).isRefreshing());

        Twitter15241 list = open(Twitter15241.class);
        // The list screen has its own isLoading flag, and its first page holds 10 tweets.
        waitFor(() -> !list.isLoading);
        assertEquals(10, list.adapter.getItemCount());
        assertEquals("News item number 10", list.adapter.getTweet(0).getText());
        assertEquals("mivorio_news", list.adapter.getTweet(1).getScreenName());
    }

    @Test
    public void scrollingToTheEndAppendsOlderTweetsOnce() throws Exception {
        Twitter14074 screen = open(Twitter14074.class);
        waitFor(() -> screen.adapter.getItemCount() == 20 && !screen.loading);
        // Each scroll to the last row asks for older tweets. The count goes from 20 to 40, then to
        // 45 when the timeline's 45 tweets run out, and a third scroll past the end adds nothing.
        for (int expected : new int[] {40, 45, 45}) {
            recycler(screen).scrollToPosition(screen.adapter.getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            waitFor(() -> !screen.loading);
            assertEquals(expected, screen.adapter.getItemCount());
        }
        List<Long> ids = ids(screen.adapter);
        // Forty-five distinct ids mean no page overlapped another, and the oldest, 1001, ends up
        // last.
        assertEquals(45, new HashSet<>(ids).size());
        assertEquals(1001L, (long) ids.get(44));
    }

    @Test
    public void refreshPutsNewerTweetsOnTop() throws Exception {
        Twitter14090 screen = open(Twitter14090.class);
        waitFor(() -> screen.adapter.getItemCount() == 20 && !screen.loading);
        // The path is relative to the working directory, which is also where StubServer runs the
        // server script.
        Path data = Paths.get("stubs/data/twitter/user_timeline/mivorio.json");
        String original = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        try {
            // substring(2) drops the file's first two characters, which this splice takes to be
            // the opening bracket and newline. The two new statuses, 1047 and 1046, then head the
            // array.
            String newer = "[\n" + status(1047) + ",\n" + status(1046) + ",\n" + original.substring(2);
            Files.write(data, newer.getBytes(StandardCharsets.UTF_8));
            assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
            waitFor(() -> !screen.loading);
        } finally {
            // Restores the file even if the refresh fails, so later tests see the original
            // timeline.
            Files.write(data, original.getBytes(StandardCharsets.UTF_8));
        }
        // The 20 tweets already shown plus 2 new ones give 22, with the new ones ahead of the
        // former head, 1045.
        assertEquals(22, screen.adapter.getItemCount());
        assertEquals(1047L, screen.adapter.getTweet(0).getId());
        assertEquals(1046L, screen.adapter.getTweet(1).getId());
        assertEquals(1045L, screen.adapter.getTweet(2).getId());
    }

    /**
     * Builds one status object in the timeline JSON shape, with id, text, full_text and a fixed
     * user.
     */
    private static String status(long id) {
        return "{\"id\": " + id + ", \"id_str\": \"" + id + "\", \"created_at\": \"Mon Jan 06 11:00:00 +0000 2020\", "
                + "\"text\": \"New " + id + "\", \"full_text\": \"New " + id + "\", "
                + "\"user\": {\"id\": 42, \"id_str\": \"42\", \"name\": \"Mivorio\", \"screen_name\": \"mivorio\"}}";
    }

    /** Long-presses a row and picks an entry of its context menu (0 Follow, 1 Share). */
    private static Intent longPressAndPick(Activity screen, int row, int entry) {
        // getChildAt counts the RecyclerView's attached children. These match adapter positions
        // only while the list sits at the top, as it does right after opening.
        assertTrue(recycler(screen).getChildAt(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The long press shows an AlertDialog list. Clicking an entry and idling again lets the
        // chosen action start its activity before it is read back.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void longPressSharesTextOrOpensFollowPage() throws Exception {
        Twitter14091 screen = open(Twitter14091.class);
        waitFor(() -> screen.adapter.getItemCount() == 20 && !screen.loading);

        // Share wraps an ACTION_SEND intent carrying the tweet's plain text in a chooser. Row 1 is
        // the second newest tweet.
        Intent chooser = longPressAndPick(screen, 1, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Mivorio update number 44", send.getStringExtra(Intent.EXTRA_TEXT));

        // Follow opens the stub server's follow URL for the tweet's screen name.
        Intent follow = longPressAndPick(screen, 0, 0);
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertEquals("http://localhost:8089/intent/follow?screen_name=mivorio", follow.getDataString());
    }

    /**
     * Writes the retry time straight into the screen's shared preferences. commit writes
     * synchronously, so the value is there before the next screen opens.
     */
    private static void setRetryTime(String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE)
                .edit().putString("RETRY_TIME", value).commit();
    }

    @Test
    public void storedRetryTimeShowsTheWaitAndSendsNoRequest() throws Exception {
        // Sets a time 10 minutes and 30 seconds ahead, 630000 ms. A few milliseconds pass before
        // the screen reads it, and the extra half minute keeps the minutes shown at 10.
        setRetryTime(String.valueOf(System.currentTimeMillis() + 10 * 60 * 1000L + 30000));
        Twitter15241 screen = open(Twitter15241.class);
        waitFor(() -> !screen.isLoading);
        assertEquals("Rate limit exceeded. Try again in 10 minutes.", ShadowToast.getTextOfLatestToast());
        // With the retry time still ahead, the adapter stays empty and the spinner is off.
        assertEquals(0, screen.adapter.getItemCount());
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void failedRequestToastsAndLeavesTheScreenUsable() throws Exception {
        Twitter14072 screen = open(Twitter14072.class);
        waitFor(() -> screen.adapter.getItemCount() == 20 && !screen.loading);
        // Stopping the server after the first page makes the next refresh fail with a refused
        // connection, and that error must reach the user as a toast.
        StubServer.stop();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        waitFor(() -> !screen.loading);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing());

        StubServer.start();
        // With the server back, scrolling to row 19, the last of the first page, must load the
        // next 20. This shows the failed refresh released the loading flag.
        recycler(screen).scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> screen.adapter.getItemCount() == 40 && !screen.loading);
    }

    @Test
    public void taskReportsServerRateLimitAndErrorsToTheScreen() throws Exception {
        Twitter14090 screen = open(Twitter14090.class);
        waitFor(() -> !screen.loading);
        // Runs TimelineTask directly against the screen with an empty cache, instead of through
        // the screen's own request path.
        ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
        long before = System.currentTimeMillis();
        new TimelineTask(cache, screen, "k", "s", "", "", null, false).execute("rate_limited", "");
        // The task must store a retry time on the screen. The test accepts any value from 899 to
        // 901 seconds after the call, a 15-minute wait with a second of slack either side. The
        // toast then reports it as 14 whole minutes.
        waitFor(() -> !screen.getRetryTime().isEmpty());
        long retry = Long.parseLong(screen.getRetryTime());
        assertTrue(retry >= before + 899000 && retry <= System.currentTimeMillis() + 901000);
        assertEquals("Rate limit exceeded. Try again in 14 minutes.", ShadowToast.getTextOfLatestToast());

        // Clears the stored time first, so the wait just recorded does not stand in the way of the
        // second request.
        setRetryTime("");
        new TimelineTask(cache, screen, "k", "s", "", "", null, false).execute("nobody", "");
        // A request for a missing account must surface the server's error message as a toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Sorry"));
        assertEquals("Sorry, that page does not exist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseDuringLoadCancelsTheTaskAndReleasesLoading() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // Queued tasks are never run, so the request started by setup stays pending until the
        // pause.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityController<Twitter14074> controller = Robolectric.buildActivity(Twitter14074.class,
                new Intent().setClassName(ctx, Twitter14074.class.getName())).setup();
        Twitter14074 screen = controller.get();
        assertTrue(screen.loading);
        // Pausing mid-load must cancel the task and drop the loading flag, and nothing reaches the
        // adapter.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.loading);
        assertEquals(0, screen.adapter.getItemCount());
    }
}
