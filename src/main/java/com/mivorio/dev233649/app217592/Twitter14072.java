/*
 * Shows a scrolling list of tweets that TimelineTask fetches in pages and TweetAdapter holds.
 * onCreate starts the first load. Scrolling to the end asks for tweets older than the bottom one,
 * and swipe-to-refresh or the refresh menu item asks for tweets newer than the top one.
 * refreshNewer and loadOlderTweets start a task only while the loading flag is clear. The task
 * reports back through onTweetsLoaded, onRateLimited or onError. The first two add results, clear
 * the spinner and reset the flag. A rate-limit retry time is kept in shared preferences, and a
 * context menu follows the author of a tweet or shares its text.
 */
package com.mivorio.dev233649.app217592;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.mivorio.dev233649.app217592.ads.AdPosition;
import twitter4j.Paging;

public class Twitter14072 extends MivorioActivity implements TweetFetchTask.TweetFetchListener {
    /**
     * Static, so every instance shares these values; onCreate fills them from string resources,
     * and loadTweets hands screenName and listName to each task.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    int themeId = -1;
    private SwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    private MenuItem refreshMenuItem;
    private final int kind = 1;
    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";
    private Toast toast = null;
    private boolean hasLoaded = false;
    private boolean isReady = false;
    /**
     * The same map instance is passed to every TimelineTask. Entries merged in onTweetsLoaded
     * never overwrite a key that is already present.
     */
    private final ConcurrentHashMap<String, String> userCache =
            new ConcurrentHashMap<>(20);
    /**
     * Set before a task starts and cleared when it reports tweets or a rate limit. While it is
     * true, refreshNewer, loadOlderTweets and the scroll listener start nothing.
     */
    boolean loading = false;
    private TweetFetchTask loadTask = null;

    /**
     * Returns null for a negative position, an empty or missing adapter, an index the adapter
     * rejects, a null tweet, or empty text. Otherwise it wraps an ACTION_SEND text/plain intent in
     * a chooser titled with share_using.
     */
    private Intent createShareIntent(int position) {
        if (position < 0) {
            return null;
        }
        if (adapter == null || adapter.getItemCount() == 0) {
            return null;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        Tweet tweet = null;
        try {
            tweet = adapter.getTweet(position);
        } catch (IndexOutOfBoundsException ignored) {
        }
        if (tweet == null) return null;

        String tweetText = tweet.getText();

        if (tweetText == null || tweetText.equals("")) return null;
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, tweetText);
        return Intent.createChooser(shareIntent, getString(R.string.share_using));
    }

    /**
     * Keeps the task in loadTask so that hideRefreshing can cancel it; page may be null when there
     * is nothing older to page from.
     */
    private void loadTweets(Paging page, boolean newer) {
        loadTask =
                new TimelineTask(userCache, this, consumerKey, consumerSecret,
                        accessToken, accessTokenSecret, page, newer);
        loadTask.execute(screenName, listName);
    }

    private void showRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cancelling here stops an in-flight fetch when onPause or a rate limit hides the spinner.
        // onTweetsLoaded clears loadTask first, so a finished task is not cancelled.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Returns null when the adapter is missing or empty. Otherwise the max id is one below the
     * bottom tweet's id: an oldest id of 1000 gives a max id of 999, so that tweet is not fetched
     * again.
     */
    private Paging getOlderPaging() {
        Paging olderPaging = null;
        if (adapter != null) {
            int pos = adapter.getItemCount() - 1;
            if (pos >= 0) {
                try {
                    if (pos >= adapter.getItemCount()) {
                        return olderPaging;
                    }
                    Tweet oldest = adapter.getTweet(pos);
                    if (oldest != null && oldest.hasId()) {
                        olderPaging = new Paging();
                        olderPaging.setMaxId(oldest.getId() - 1);
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return olderPaging;
    }

    /**
     * Always returns a Paging object. The since id is set to the top tweet's id only when the
     * adapter has a first tweet with an id. With an empty list no since id is set.
     */
    private Paging getNewerPaging() {
        Paging newerPaging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet newest = adapter.getTweet(0);
                    if (newest != null && newest.hasId()) {
                        newerPaging.setSinceId(newest.getId());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
        return newerPaging;
    }

    /**
     * Sets loading and shows the spinner before the task starts, so a second swipe or menu tap
     * during the fetch is ignored.
     */
    final void refreshNewer() {
        if (!loading) {
            loading = true;
            showRefreshing();
            loadTweets(getNewerPaging(), true);
        }
    }

    final void loadOlderTweets() {
        if (!loading) {
            loading = true;
            showRefreshing();
            loadTweets(getOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime() {
        // Returns the empty string when no retry time has been stored under RETRY_TIME.
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getString("RETRY_TIME", "");
        }
        return "";
    }

    @Override
    public final void setRetryTime(String retryTime) {
        if (retryTime != null) {
            SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putString("RETRY_TIME", retryTime);
                    // commit writes synchronously, so a following getRetryTime sees the new value.
                    prefsEdit.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date time) {
        // diff is in milliseconds until the limit resets. Integer division gives whole minutes:
        // 150000 ms gives 2. Any diff under one minute, or already past, becomes 1 minute.
        long diff = time.getTime() - System.currentTimeMillis();
        String errorMessage;
        if (diff != 0) {
            long minutes = diff / 60000;
            if (minutes <= 0) {
                minutes = 1;
            }
            errorMessage =
                    getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        } else {
            SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss aa");
            df.setTimeZone(TimeZone.getDefault());
            errorMessage =
                    getString(R.string.twitter_rate_limit_exceeded_time, df.format(time));
        }
        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        // Clears the spinner, cancels the task and resets loading, so a later refresh can start
        // again.
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweetList,
                                     HashMap<String, String> newUserCache, boolean newer, Paging page) {
        if (adapter != null && tweetList != null) {
            if (newer) {
                // walk backwards so the newest tweet ends up on top; the since-id tweet is already shown
                for (ListIterator<Tweet> iter = tweetList.listIterator(tweetList.size());
                     iter.hasPrevious(); ) {
                    Tweet tweet = iter.previous();
                    // A null page skips every newer tweet, because the since-id check needs it.
                    if (tweet != null && tweet.hasId() &&
                            page != null && tweet.getId() != page.getSinceId()) {
                        adapter.addToTop(tweet);
                    }
                }
            } else {
                // Older results are appended in the order the task returned them, below the
                // current bottom tweet.
                for (Tweet tweet : tweetList) {
                    adapter.addToBottom(tweet);
                }
            }
        }
        if (newUserCache != null) {
            for (Map.Entry<String, String> entry : newUserCache.entrySet()) {
                if ((userCache.get(entry.getKey())) == null) {
                    userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Cleared before hideRefreshing so that method does not cancel the task that just
        // delivered these results.
        loadTask = null;
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void onError(String error) {
        // Only shows the message: unlike the other two callbacks, it leaves the spinner, loadTask
        // and loading unchanged.
        Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter14072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The group id of the context menu item carries the adapter position of the tweet that was
        // pressed.
        int position = item.getGroupId();
        switch (itemId) {
            case R.id.follow_user:
                // kind is always 1 here and is passed through to the adapter unchanged.
                adapter.followUser(this, position, kind);
                return true;
            case R.id.share:
                // A negative position means no tweet is attached, so the menu item goes to the
                // superclass.
                if (position < 0) {
                    return super.onContextItemSelected(item);
                }
                Intent shareIntent = createShareIntent(position);
                if (shareIntent != null) {
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Twitter14072_activity_title);
        // May be null if the layout lacks the container; the refresh helpers and the listener
        // setup check for that.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The value -1 marks the theme id as not yet resolved.
        if (themeId == -1) {
            themeId = ThemeUtils.getThemeId(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when tweets are added at the top or
        // bottom.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        Resources res = getApplicationContext().getResources();
        if (res != null) {
            screenName = res.getString(R.string.Twitter14072_screen_name);
            listName = res.getString(R.string.Twitter14072_list_name);
            searchString = res.getString(R.string.Twitter14072_search_string);
        }
        // Starts empty. The first loadOlderTweets call gets a null page from getOlderPaging
        // because there is no bottom tweet yet.
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition =
                        layoutManager.findFirstVisibleItemPosition();
                // Triggers once the last item is visible: with 5 visible children, the first
                // visible at position 15 and 20 items in total, 15 + 5 >= 20 asks for older
                // tweets.
                if (!loading && (visibleItemCount + firstVisibleItemPosition >=
                        totalItemCount)) {
                    loadOlderTweets();
                }
            }
        });
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshNewer();
                        }
                    }
            );
        }
        // The first load goes through the older-tweets path, so its results are appended at the
        // bottom of the empty list.
        loadOlderTweets();
        findViewById(R.id.contentAdLayout);
        AdPosition adPosition = AdPosition.NONE;
        AdManager.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be built after the first load has started. Expanding the refresh item here
        // keeps it in step with a fetch that is already running.
        if (loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdPosition adPosition = AdPosition.NONE;
        AdManager.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                refreshNewer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the spinner and cancels any running fetch when the activity leaves the foreground.
        hideRefreshing();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The twitter_main layout provides the swipe_container and recycler views that onCreate
        // looks up.
        setContentView(R.layout.twitter_main);
    }
}
