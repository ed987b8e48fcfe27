/*
 * Shows a scrolling feed of tweets in a RecyclerView, fetched a page at a time by a TimelineTask
 * that reports back through the TweetFetchListener callbacks. Reaching the end of the list calls
 * loadOlder, and swiping down or tapping the refresh menu item calls refresh. Both go through the
 * shared loading flag, so only one fetch is started at a time, and each builds a Paging from the
 * adapter's last or first tweet. onTweetsLoaded and onRateLimited clear that flag and hide the
 * spinner. The user-name cache is handed to every task and grows from each result, while the
 * rate-limit retry time is kept in SharedPreferences.
 */
package com.mivorio.dev233649.app217592;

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

public class Twitter14091 extends MivorioActivity implements TweetFetchTask.TweetFetchListener  {

    /**
     * Static, so every instance of this activity shares these values, and each onCreate overwrites
     * them from string resources; screenName and listName become the task's execute arguments.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    // Used to check if the parent activity is reachable
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    private MenuItem refreshItem;
    int themeId = -1;

    /**
     * User names passed to every TimelineTask and filled from onTweetsLoaded. They last for this
     * activity instance only.
     */
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>(20);

    /**
     * Passed unchanged to the adapter's followUser when "Follow" is picked from a context menu.
     */
    private final int kind = 1;

    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessSecret = "";

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter14091_activity_title);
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
        return parentChecker.isReachable(this, "material");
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
        // The menu item's group id is read as the list position of the tweet the menu belongs to;
        // a negative value is handed to the base class for sharing.
        int listPosition = item.getGroupId();
        int itemId = item.getItemId();

        Intent shareIntent;

        switch(itemId) {

            case R.id.follow_user:
                // "Follow" from the context menu
                adapter.followUser(this, listPosition, kind);
                return true;

            case R.id.share:
                if (listPosition < 0) {
                    return super.onContextItemSelected(item);
                }
                shareIntent = createShareIntent(listPosition);
                // createShareIntent returns null whenever there is nothing to share, and a missing
                // share target is swallowed, so the item counts as handled either way.
                if (shareIntent != null) {
                    try {
                        startActivity(shareIntent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        // No Activity found to handle Intent
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Twitter14091_activity_title);

        // Set up swipe to refresh
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The field starts at -1, so the theme id is looked up only once per instance.
        if(themeId == -1) themeId = ThemeUtils.getThemeId(this);

        // Set up list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetch screen name/list for this feed
        Resources res = getApplicationContext().getResources();
        if (res != null) {
            screenName = res.getString(R.string.Twitter14091_screen_name);
            listName = res.getString(R.string.Twitter14091_list_name);
            searchString = res.getString(R.string.Twitter14091_search_string);
        }

        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 5 rows visible, the first at position 15 and 20 items in total, 5
                // + 15 >= 20 triggers loadOlder; the loading check keeps further scroll events
                // from starting another fetch until the current one finishes.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (!loading && visibleItemCount + firstVisibleItem >= totalItemCount) {
                    loadOlder();
                }
            }
        });

        // Set up swipe for refresh
        if(swipeRefresh != null) {
            // Set up swipe to refresh
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }


        // Load tweets
        loadOlder();

        findViewById(R.id.contentAdLayout);
        AdPosition adPosition = AdPosition.NONE;
        AdManager.setEnabled(false);
    }

    /**
     * Wraps an ACTION_SEND with the tweet's text in a chooser. It returns null for a negative
     * position, a missing or empty adapter, a position that no longer exists, a null tweet, or
     * null or empty text.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if (position < 0)
            return shareIntent;
        if (adapter == null)
            return shareIntent;
        if (adapter.getItemCount() == 0)
            return shareIntent;

        shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        Tweet tweet = null;
        try {
            tweet = adapter.getTweet(position);
        } catch (IndexOutOfBoundsException ex) {
            // Selected position is now invalid
            return null;
        }

        if (tweet != null) {
            String shareText = tweet.getText();
            if ((shareText != null) && (!shareText.equals(""))) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The first fetch is started in onCreate, before this menu exists, so showRefreshing could
        // not expand the item then; this catches it up.
        if(loading) showRefreshing();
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

        switch (item.getItemId()) {
            case R.id.refresh:
                refresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideRefreshing();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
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
        setContentView(R.layout.twitter_main);
    }

    private boolean initialized = false;
    private boolean destroyed = false;

    boolean loading = false;
    private Toast toast = null;
    private TweetFetchTask loadTask = null;

    /**
     * Each call builds a new task holding the shared cache, the credentials and this activity as
     * listener. Results arrive through onTweetsLoaded, onRateLimited or onError, and newTweets
     * tells onTweetsLoaded whether to add at the top or the bottom.
     */
    private void loadTweets(final Paging paging, boolean newTweets) {
        // It is expected that if this task is already running, the calling app will do the right thing
        // (ie: won't make the call if loading is true)
        loadTask = new TimelineTask(cache, this,
                consumerKey, consumerSecret, accessToken, accessSecret,
                paging, newTweets);

        loadTask.execute(screenName, listName);
    }

    // Display the "refreshing" icon in the toolbar
    // Show the "refreshing" notification on the swipe refresh item
    private void showRefreshing() {
        if(swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    // Hide the "refreshing" notification from the toolbar
    // Hide the "refreshing" notification on the swipe refresh item (if showing)
    private void hideRefreshing() {
        // Besides resetting the spinner and menu item, this cancels any fetch still running, so
        // onPause also stops an in-flight load.
        if(swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        // onTweetsLoaded clears loadTask before calling here, so a task that has already delivered
        // its results is not cancelled.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Returns a Paging capped below the oldest tweet held. Example: last tweet id 1000 gives maxId
     * 999, so the next page starts just past it. It returns null when the adapter is missing or
     * empty or the last tweet has no id.
     */
    private Paging createOlderPaging() {
        Paging pagingObj = null;
        if(adapter == null) return pagingObj;
        // Get timeline's last tweet id minus 1
        int maxIndex = adapter.getItemCount() - 1;
        // If Last index is valid, grab it
        // (protect against timeline count = 0)
        if(maxIndex >= 0) {
            Tweet lastTweet = null;
            try {
                if(maxIndex >= adapter.getItemCount()) return null;
                lastTweet = adapter.getTweet(maxIndex);
                if (lastTweet != null && lastTweet.hasId()) {
                    // Don't include the last tweet we have
                    pagingObj = new Paging();
                    pagingObj.setMaxId(lastTweet.getId() - 1L);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
                // Selected position is now invalid
                pagingObj = null;
            }
        }
        return pagingObj;
    }

    /**
     * Unlike createOlderPaging this never returns null: with no tweets, or a first tweet without
     * an id, it returns an empty Paging. The first tweet's id becomes sinceId, and onTweetsLoaded
     * drops any returned tweet with that same id.
     */
    private Paging createNewerPaging() {
        Paging pagingObj = new Paging();
        if(adapter == null) return pagingObj;
        try {
            // Get timeline's first tweet id
            if(adapter.getItemCount() > 0) {
                // Get the first tweet
                Tweet firstTweet = adapter.getTweet(0);
                if (firstTweet != null && firstTweet.hasId()) {
                    pagingObj = new Paging();
                    pagingObj.setSinceId(firstTweet.getId());
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            pagingObj = new Paging();
        }
        return pagingObj;
    }

    // Load tweets newer than the newest tweet we have
    final void refresh() {
        // Setting loading before the fetch starts is what keeps the scroll listener and further
        // refresh requests from launching a second task.
        if(!loading) {
            loading = true;
            showRefreshing();
            // Create a Paging object pointing to the NEWEST tweet
            loadTweets(createNewerPaging(), true);
        }
    }

    // Load tweets older than the oldest tweet we have
    final void loadOlder() {
        if(!loading) {
            loading = true;
            showRefreshing();
            // Create a Paging object pointing to the OLDEST tweet
            loadTweets(createOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime() {
        // Reads the "RETRY_TIME" entry from the private "TWITTER_PREFS" file, giving an empty
        // string if none was saved.
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        String result = "";
        if(prefs != null)
            result = prefs.getString("RETRY_TIME", "");
        return result;
    }

    @Override
    public final void setRetryTime(String retryTime) {
        if (retryTime != null) {
            SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("RETRY_TIME", retryTime);
                    // commit writes synchronously, so the stored value is on disk before this
                    // method returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date retryTime) {
        // Milliseconds from now until the retry time; it is negative if that time has already
        // passed.
        long timeMillis = retryTime.getTime() - System.currentTimeMillis();

        String formattedDate = "";
        // Example: 150000 ms becomes 2 minutes, 30000 ms becomes 0 and is raised to 1, and a past
        // time also ends up at 1. Only a difference of exactly zero shows the clock time instead,
        // in 12-hour form with AM/PM.
        if (timeMillis != 0) {
            // Convert retry millis to minutes, at least 1
            long retryMinutes = timeMillis / 60000;
            if (retryMinutes <= 0) retryMinutes = 1L;
            formattedDate = getString(R.string.twitter_rate_limit_exceeded_minutes, retryMinutes);
        } else {
            final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
            sdf.setTimeZone(TimeZone.getDefault());
            formattedDate = getString(R.string.twitter_rate_limit_exceeded_time, sdf.format(retryTime));
        }

        Toast toast = Toast.makeText(this, formattedDate, Toast.LENGTH_LONG);
        if (toast != null)
            toast.show();

        // Clears the spinner and cancels the task reference before loading is reset, so scrolling
        // or refreshing can start a new fetch afterwards.
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> newCacheEntries, boolean newTweets, Paging loadPaging) {
        if ((adapter != null) && (tweets != null)) {
            if (newTweets) {
                // New tweets are coming in in "newest first" order.
                // For swipe to refresh, we want newer tweets to appear above older tweets.
                // So add tweets in last-to-first order
                ListIterator<Tweet> iterator = tweets.listIterator(tweets.size());
                while (iterator.hasPrevious()) {
                    Tweet tweet = iterator.previous();
                    if ((tweet != null) && (tweet.hasId()) && (loadPaging != null) &&
                            (tweet.getId() != loadPaging.getSinceId())) {
                        // don't include the last tweet we have already, it's already on our feed
                        adapter.addToTop(tweet);
                    }
                }
            } else {
                // Older tweets are appended in the order received, with no null or id checks.
                for (Tweet s : tweets) {
                    adapter.addToBottom(s);
                }
            }
        }

        // Add the new user names to the cache
        if (newCacheEntries != null) {
            for (Map.Entry<String, String> entry : newCacheEntries.entrySet()) {
                // Names already in the cache are kept, so only keys not yet present are added from
                // the new entries.
                if(cache.get(entry.getKey()) == null) {
                    cache.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Cleared before hideRefreshing so the finished task is not cancelled; loading is reset
        // last, which reopens fetching.
        loadTask = null;
        hideRefreshing();
        loading = false;
    }

    // Implementation of TweetFetchListener
    @Override
    public final void onError(String errorMessage) {
        // Only shows the message; the loading flag, the spinner and loadTask are left as they are.
        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        if(toast != null)
            toast.show();
    }
}
