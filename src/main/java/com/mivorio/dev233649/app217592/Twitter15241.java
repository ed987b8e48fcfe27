/*
 * Shows a Twitter timeline in a RecyclerView, fetching pages through a TimelineTask and acting as
 * its listener. Older tweets are requested on create and whenever the end of the list scrolls into
 * view; newer ones come from a swipe-to-refresh or the refresh menu item. The isLoading flag lets
 * only one request start at a time, and the task callbacks add the results to the adapter, merge
 * user names into a shared cache and clear that flag. The screen and list names are static, so
 * every instance shares them; onCreate sets them from resources before the first request. A
 * rate-limit retry time is kept in shared preferences.
 */
package com.mivorio.dev233649.app217592;

import android.content.ActivityNotFoundException;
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
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.mivorio.dev233649.app217592.ads.AdPosition;
import twitter4j.Paging;

public class Twitter15241 extends MivorioActivity implements TweetFetchTask.TweetFetchListener
{
    /**
     * Static, so one checker serves every instance; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker navHelper;
    /**
     * Passed as the first task argument on every fetch; stays empty until onCreate reads the
     * resource.
     */
    private static String screenName;
    private static String listName;
    private static String searchString;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeUtils only in that case.
     */
    int themeId;
    /**
     * Holds user names returned by fetches; entries are added only when their key is absent, so
     * the first value stored for a key is kept.
     */
    private final ConcurrentHashMap<String, String> userCache;
    private final int initialOffset;
    private String consumerKey;
    private String consumerSecret;
    private String accessToken;
    private String accessTokenSecret;
    private SwipeRefreshLayout refreshLayout;
    private MenuItem refreshMenuItem;
    private Toast toast;
    private boolean hasReachedEnd;
    private boolean isDestroyed;
    /**
     * Set by loadNewer and loadOlder before a task starts; after construction it is cleared only
     * in onTweetsLoaded and onRateLimited, and the scroll listener reads it to avoid starting a
     * second request.
     */
    boolean isLoading;
    /**
     * The request in flight; hideRefreshIndicator cancels it and drops the reference.
     */
    private TweetFetchTask currentLoader;

    static {
        Twitter15241.navHelper = new MivorioActivity.ParentChecker();
        Twitter15241.screenName = "";
        Twitter15241.listName = "";
        Twitter15241.searchString = "";
    }

    public Twitter15241() {
        this.themeId = -1;
        this.userCache = new ConcurrentHashMap<String, String>(20);
        this.initialOffset = 0;
        this.consumerKey = "YOUR_CONSUMER_KEY";
        this.consumerSecret = "YOUR_CONSUMER_SECRET";
        this.accessToken = "";
        this.accessTokenSecret = "";
        this.toast = null;
        this.hasReachedEnd = false;
        this.isDestroyed = false;
        this.isLoading = false;
        this.currentLoader = null;
    }

    /**
     * Builds a chooser around an ACTION_SEND with the tweet's text, or returns null for a negative
     * position, a missing or empty adapter, an out-of-range index, a null tweet, or null or empty
     * text.
     */
    private Intent createShareIntent(final int position) {
        if (position < 0) {
            return null;
        }
        if (this.adapter != null && this.adapter.getItemCount() != 0) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            Tweet tweet = null;
            try {
                tweet = this.adapter.getTweet(position);
            }
            catch (IndexOutOfBoundsException ex) {
                // An out-of-range position is treated like a missing tweet, so the method returns
                // null.
                tweet = null;
            }
            if (tweet != null) {
                final String text = tweet.getText();
                if (text != null && !text.equals("")) {
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    return Intent.createChooser(intent, this.getString(R.string.share_using));
                }
            }
        }
        return null;
    }

    private void loadTweets(final Paging paging, final boolean isNewer) {
        // The screen name and list name are the task arguments; the search string is not used here.
        this.currentLoader = new TimelineTask(this.userCache, this, this.consumerKey, this.consumerSecret, this.accessToken, this.accessTokenSecret, paging, isNewer);
        // Each call replaces the previous task reference, so only the newest task can be cancelled
        // here.
        this.currentLoader.execute(new String[] { Twitter15241.screenName, Twitter15241.listName });
    }

    private void showRefreshIndicator() {
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(true);
        }
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    /**
     * Besides the spinner and menu item, this cancels any running fetch, so calling it from
     * onPause or the error paths also stops the request.
     */
    private void hideRefreshIndicator() {
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(false);
        }
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        if (this.currentLoader != null) {
            this.currentLoader.cancel(true);
            this.currentLoader = null;
        }
    }

    // Paging for tweets older than the last one shown, or null when nothing is shown yet
    private Paging getOlderPaging() {
        Paging paging = null;
        if (this.adapter != null) {
            // With 20 tweets shown this is 19; an empty adapter gives -1 and leaves the paging
            // null.
            final int lastIndex = this.adapter.getItemCount() - 1;
            if (lastIndex >= 0) {
                try {
                    if (lastIndex < this.adapter.getItemCount()) {
                        final Tweet tweet = this.adapter.getTweet(lastIndex);
                        if (tweet != null && tweet.hasId()) {
                            paging = new Paging();
                            // The maximum id is inclusive in the Twitter API, so one is subtracted
                            // to skip the tweet already at the bottom: id 1000 gives a max id of
                            // 999.
                            paging.setMaxId(tweet.getId() - 1L);
                        }
                    }
                }
                catch (ArrayIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return paging;
    }

    // Paging for tweets newer than the first one shown
    private Paging getNewerPaging() {
        // Always returns a Paging; with nothing shown it carries no since id, so the fetch gets
        // the newest page.
        final Paging paging = new Paging();
        if (this.adapter != null) {
            try {
                if (this.adapter.getItemCount() > 0) {
                    final Tweet tweet = this.adapter.getTweet(0);
                    if (tweet != null && tweet.hasId()) {
                        paging.setSinceId(tweet.getId());
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
        return paging;
    }

    final void loadNewer() {
        // A call made while a request is running does nothing; the refresh indicator is not
        // touched.
        if (!this.isLoading) {
            this.isLoading = true;
            this.showRefreshIndicator();
            this.loadTweets(this.getNewerPaging(), true);
        }
    }

    final void loadOlder() {
        if (!this.isLoading) {
            this.isLoading = true;
            this.showRefreshIndicator();
            this.loadTweets(this.getOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime() {
        // Returns an empty string when nothing has been stored yet.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        String retryTime = "";
        if (sharedPreferences != null) {
            retryTime = sharedPreferences.getString("RETRY_TIME", "");
        }
        return retryTime;
    }

    @Override
    public final void setRetryTime(final String retryTime) {
        if (retryTime != null) {
            final SharedPreferences sharedPreferences = this.getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putString("RETRY_TIME", retryTime);
                    // commit writes synchronously on the calling thread.
                    edit.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(final Date date) {
        // Negative when the reset time has already passed.
        final long millisUntilReset = date.getTime() - System.currentTimeMillis();
        String message;
        // Only an exact zero difference shows the reset as a clock time; any other value is shown
        // in minutes.
        if (millisUntilReset == 0L) {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            message = this.getString(R.string.twitter_rate_limit_exceeded_time, simpleDateFormat.format(date));
        }
        else {
            final long minutes = millisUntilReset / 60000L;
            long shownMinutes;
            // Minutes are rounded down and raised to at least one: 150000 ms shows 2, while 30000
            // ms or any past time shows 1.
            if (minutes <= 0L) {
                shownMinutes = 1L;
            }
            else {
                shownMinutes = minutes;
            }
            message = this.getString(R.string.twitter_rate_limit_exceeded_minutes, shownMinutes);
        }
        final Toast rateLimitToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (rateLimitToast != null) {
            rateLimitToast.show();
        }
        // Also cancels the current task and clears isLoading, so a later scroll or refresh can
        // retry.
        this.hideRefreshIndicator();
        this.isLoading = false;
    }

    @Override
    public final void onTweetsLoaded(final List<Tweet> tweets, final HashMap<String, String> newCacheEntries, final boolean isNewer, final Paging paging) {
        // A null list still falls through to the cache merge and the loading reset below.
        if (this.adapter != null && tweets != null) {
            if (isNewer) {
                // Insert newest last so the list stays ordered; the since-id tweet is already shown
                final ListIterator<Tweet> listIterator = tweets.listIterator(tweets.size());
                while (listIterator.hasPrevious()) {
                    final Tweet tweet = listIterator.previous();
                    // A null paging adds nothing; a tweet whose id equals the since id is dropped.
                    if (tweet != null && tweet.hasId() && paging != null && tweet.getId() != paging.getSinceId()) {
                        this.adapter.addToTop(tweet);
                    }
                }
            }
            else {
                // Older tweets are appended in the order received, with no null or id check.
                final Iterator<Tweet> iterator = tweets.iterator();
                while (iterator.hasNext()) {
                    final Tweet olderTweet = iterator.next();
                    this.adapter.addToBottom(olderTweet);
                }
            }
        }
        if (newCacheEntries != null) {
            for (final Map.Entry<String, String> entry : newCacheEntries.entrySet()) {
                final String cached = this.userCache.get(entry.getKey());
                if (cached == null) {
                    this.userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Cleared before hideRefreshIndicator so the task that just finished is not cancelled.
        this.currentLoader = null;
        this.hideRefreshIndicator();
        this.isLoading = false;
    }

    @Override
    public final void onError(final String message) {
        // Only shows the message; the loading flag and refresh indicator stay as they were.
        final Toast messageToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (messageToast != null) {
            messageToast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Twitter15241_activity_title);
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
        // The parent class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Twitter15241.navHelper.isReachable(this, "material");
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
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The group id serves as the adapter position of the tweet the menu was opened for.
        final int groupId = menuItem.getGroupId();
        Intent shareIntent = null;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                // A negative position is passed to the superclass instead of being shared.
                if (groupId < 0) {
                    return super.onContextItemSelected(menuItem);
                }
                shareIntent = this.createShareIntent(groupId);
                if (shareIntent != null) {
                    try {
                        this.startActivity(shareIntent);
                    }
                    catch (ActivityNotFoundException ex) {}
                }
                return true;
            }
            case R.id.follow_user: {
                // No bounds or null checks here; the adapter receives the position as it is.
                this.adapter.followUser(this, groupId, 1);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Twitter15241_activity_title);
        this.refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);
        // Resolved only once per instance, on the first onCreate.
        if (this.themeId == -1) {
            this.themeId = ThemeUtils.getThemeId(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when items are added.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resources come from the application context; a null result leaves the static names as
        // they were.
        final Resources resources = this.getApplicationContext().getResources();
        if (resources != null) {
            Twitter15241.screenName = resources.getString(R.string.Twitter15241_screen_name);
            Twitter15241.listName = resources.getString(R.string.Twitter15241_list_name);
            Twitter15241.searchString = resources.getString(R.string.Twitter15241_search_string);
        }
        // The adapter starts empty, which makes the first loadOlder request carry no paging.
        this.adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        this.recyclerView.setAdapter(this.adapter);
        // Load older tweets once the end of the list comes into view
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final int childCount = Twitter15241.this.layoutManager.getChildCount();
                final int itemCount = Twitter15241.this.layoutManager.getItemCount();
                final int firstVisibleItemPosition = Twitter15241.this.layoutManager.findFirstVisibleItemPosition();
                // Loads more once the visible window reaches the last item: 8 children from
                // position 12 with 20 items gives 20 ≥ 20.
                if (!Twitter15241.this.isLoading && childCount + firstVisibleItemPosition >= itemCount) {
                    Twitter15241.this.loadOlder();
                }
            }
        });
        if (this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    Twitter15241.this.loadNewer();
                }
            });
        }
        // The first request starts here, before the options menu exists; onCreateOptionsMenu
        // catches up on the indicator.
        this.loadOlder();
        this.findViewById(R.id.contentAdLayout);
        final AdPosition none = AdPosition.NONE;
        AdManager.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // A request started in onCreate may still be running when the menu is built, so the item's
        // indicator is applied here.
        if (this.isLoading) {
            this.showRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        final AdPosition none = AdPosition.NONE;
        AdManager.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                this.loadNewer();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any running fetch when the activity leaves the foreground.
        this.hideRefreshIndicator();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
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
        // The layout must supply the swipe_container and recycler views that onCreate looks up.
        this.setContentView(R.layout.twitter_main);
    }
}
