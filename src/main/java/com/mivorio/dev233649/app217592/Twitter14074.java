/*
 * Shows a Twitter timeline in a RecyclerView and fetches it in pages through TimelineTask.
 * Scrolling to the end of the list fetches older tweets, and a swipe or the refresh menu item
 * fetches newer ones. The loading flag lets only one fetch start at a time. The task field holds
 * that fetch, and hideRefreshing cancels it. onTweetsLoaded and onRateLimited clear the flag.
 * Every task is given the same profile cache, and onTweetsLoaded merges the returned profile map
 * into it.
 */
package com.mivorio.dev233649.app217592;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.mivorio.dev233649.app217592.ads.AdPosition;
import twitter4j.Paging;

public class Twitter14074 extends MivorioActivity implements TweetFetchTask.TweetFetchListener {
	/**
	 * Passed as-is to adapter.followUser when the follow context item is chosen.
	 */
	private final int kind = 1;
	int themeId = -1;
	/**
	 * These are static, so every instance shares them, and each onCreate overwrites them from
	 * string resources; screenName and listName become the task's execute parameters.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = "";

	private String consumerKey = "YOUR_CONSUMER_KEY";
	private String consumerSecret = "YOUR_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessSecret = "";

	protected TweetAdapter adapter;
	private MenuItem refreshItem;
	private Toast currentToast = null;
	private SwipeRefreshLayout swipeRefreshLayout;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean loaded = false;
	private boolean refreshing = false;
	/**
	 * Set to true before a fetch starts and cleared only by onTweetsLoaded or onRateLimited, so
	 * refreshNewer, loadOlder and the scroll listener all skip while it is true.
	 */
	boolean loading = false;
	/**
	 * The fetch in flight, or null; hideRefreshing cancels it and clears it.
	 */
	private TweetFetchTask task = null;

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Profile map with an initial capacity of 20, handed to every TimelineTask; onTweetsLoaded
	 * adds keys but never replaces an existing value.
	 */
	private final ConcurrentHashMap<String,String> cache = new ConcurrentHashMap<String,String>(20);

	/**
	 * Returns a chooser for the tweet's text, or null for a negative position, no adapter, an
	 * empty list, an out-of-range position, a null tweet, or null or empty text.
	 */
	private Intent getShareIntent(int position) {
		String text = null;
		Intent shareIntent = null;
		Tweet tweet = null;

		if (position < 0) {
			return null;
		}

		if (adapter == null) {
			return (null);
		}

		if (adapter.getItemCount() == 0) {
			return (null);
		}
		shareIntent = new Intent(Intent.ACTION_SEND);
		try {
			// An IndexOutOfBoundsException is swallowed, leaving tweet null so the check below
			// returns null.
			tweet = adapter.getTweet(position);
		} catch (IndexOutOfBoundsException e) {}

		if (tweet == null) {
			return (null);
		}

		text = tweet.getText();

		if ((text == null) || (text.equals(""))) {
			return (null);
		}

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);

		return Intent.createChooser(shareIntent, getString(R.string.share_using));
	}

	/**
	 * Replaces the task field with a new task built from the shared cache and the credential
	 * fields; newer tells the callback whether to prepend or append.
	 */
	private void loadTweets(final Paging paging, boolean newer) {
		task = new TimelineTask(cache, this, consumerKey, consumerSecret, accessToken, accessSecret, paging, newer);
		task.execute(new String[]{screenName, listName});
	}

	private void showRefreshing() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Besides hiding both indicators, this cancels any running task, so a caller that has already
	 * finished a fetch must clear task first.
	 */
	private void hideRefreshing() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}	

	/**
	 * Returns null when there is no adapter, the list is empty, or the last tweet is null or has
	 * no id; otherwise maxId is one below the last id, e.g. last id 1000 gives maxId 999, so that
	 * tweet is not fetched twice.
	 */
	private Paging getOlderPaging() {
		Paging paging = null;
		Tweet tweet;

		int lastIndex = -1;
		if (adapter != null) {
			lastIndex = adapter.getItemCount() - 1;
		}
		else {
			return (paging);
		}
		try {
			if (lastIndex >= 0 && lastIndex < adapter.getItemCount()) {
				tweet = adapter.getTweet(lastIndex);
				if (tweet == null) {
					return (paging);
				}
				if (tweet.hasId()) {
					paging = new Paging();
					paging.setMaxId(tweet.getId() - 1);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return (paging);
	}

	/**
	 * Never returns null; with a first tweet of id 500 sinceId is 500, otherwise the Paging stays
	 * empty.
	 */
	private Paging getNewerPaging() {
		Tweet tweet;
		Paging paging = new Paging();
		if (adapter == null) {
			return (paging);
		}
		try {
			if (adapter.getItemCount() > 0) {
				tweet = adapter.getTweet(0);
				if (tweet == null) {
					return paging;
				}
				if (tweet.hasId()) {
					paging.setSinceId(tweet.getId());
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	    return paging;
	}


	final void refreshNewer() {
		if (!loading) {
			loading = true;
			showRefreshing();
			loadTweets(getNewerPaging(), true);
		}
	}

	final void loadOlder() {
		if (!loading) {
			loading = true;
			showRefreshing();
			loadTweets(getOlderPaging(), false);
		}
	}

	@Override
	public final String getRetryTime() {
		// Reads key RETRY_TIME from the private TWITTER_PREFS file, giving an empty string when it
		// is unset.
		SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
		if (settings != null) {
			return settings.getString("RETRY_TIME", "");
		}
		return "";
	}

	@Override
	public final void setRetryTime(String retryTime) {
		if (retryTime != null) {
			SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putString("RETRY_TIME", retryTime);
					// commit writes synchronously, so a following getRetryTime sees the new value.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows how long until the rate limit lifts, then frees the loader. The difference is in
	 * milliseconds, so 90000 becomes 1 minute, and anything under a minute, or
	 * already past, is rounded to 1 minute. The clock-time message appears only when the
	 * difference is exactly zero.
	 */
	@Override
	public final void onRateLimited(Date retryTime) {
		long millis;
		long minutes;
		String displayTime = "";
		long currentTime = System.currentTimeMillis();

		millis = retryTime.getTime() - currentTime;
	    if (millis != 0) {
	    	minutes = millis / 60000;
	    	if (minutes <= 0) {
	    		minutes = 1;
	    	}
	    	displayTime = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
	    }
	    else {
			// Twelve-hour clock with an AM/PM marker, in the device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
	    	sdf.setTimeZone(TimeZone.getDefault());
	    	displayTime = sdf.format(retryTime);
	    	displayTime = getString(R.string.twitter_rate_limit_exceeded_time, displayTime);
	    }
		Toast toast = Toast.makeText(this, displayTime, Toast.LENGTH_LONG);
		if (toast != null) {
			toast.show();
		}
		// Cancels the task and hides the indicators before clearing loading, so the next scroll or
		// refresh can fetch again.
		hideRefreshing();
		loading = false;
	}

	@Override
	public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String,String> userProfiles, boolean newer, Paging paging) {
		if (adapter != null && tweets != null) {
			if (newer) {
				// Walking the list from its end and prepending each tweet keeps the list's order
				// at the top, e.g. [A,B,C] adds C, then B, then A, giving A,B,C.
				ListIterator<Tweet> li = tweets.listIterator(tweets.size());
				while (li.hasPrevious()) {
					Tweet tweet = li.previous();
					// A tweet is added only when paging is non-null, the tweet has an id, and that
					// id differs from sinceId, which drops the tweet the request was anchored on.
					if (tweet != null && tweet.hasId() && paging != null && tweet.getId() != paging.getSinceId()) {
						adapter.addToTop(tweet);
					}
				}
			}
			else {
				// Older tweets are appended in the order received, with no id or null checks.
				for (Tweet tweet : tweets) {
					adapter.addToBottom(tweet);
				}
			}
		}
		if (userProfiles != null) {
			Set<Map.Entry<String, String>> set = userProfiles.entrySet();
			Iterator<Map.Entry<String, String>> i = set.iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> entry = i.next();
				// Only absent keys are stored, so the first profile value seen for a key stays.
				String cached = cache.get(entry.getKey());
				if (cached == null) {
					cache.put(entry.getKey(), entry.getValue());
				}
			}
		}
		// Cleared before hideRefreshing so the finished task is not cancelled.
		task = null;
        hideRefreshing();
		loading = false;
	}

	@Override
	public final void onError(String message) {
		// Shows the message only; loading, task and the indicators are left unchanged.
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		if (toast != null) {
			toast.show();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Twitter14074_activity_title);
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
		// The checker is static and shared by all instances.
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

		// The menu item's group id is used as the adapter position.
		int position = item.getGroupId();
		switch (item.getItemId() ) {
			case R.id.follow_user:
				// Neither adapter nor position is checked here.
				adapter.followUser(this, position, kind);
				return true;
			case R.id.share:
				if (position < 0) {
					return (super.onContextItemSelected(item));
				}	
				Intent shareIntent = getShareIntent(position);
				if (shareIntent != null) {
					try {
						startActivity(shareIntent);
					} catch (ActivityNotFoundException ex) {
					}
				}
				return (true);
		}

		return (super.onContextItemSelected(item));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Twitter14074_activity_title);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// The theme is looked up only while themeId still holds -1.
		if (themeId == -1)
			themeId = ThemeUtils.getThemeId(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Resources resources = getApplicationContext().getResources();
		if (resources != null) {
			// Reads through the application context and overwrites the static fields on every
			// create.
			screenName = resources.getString(R.string.Twitter14074_screen_name);
			listName = resources.getString(R.string.Twitter14074_list_name);
			searchString = resources.getString(R.string.Twitter14074_search_string);
		}

		// Starts empty; only onTweetsLoaded fills it.
		adapter = new TweetAdapter(this, new ArrayList<Tweet>());
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public final void onScrolled(RecyclerView rv, int dx, int dy) {
				super.onScrolled(rv, dx, dy);

				int visibleItemCount = layoutManager.getChildCount();
				int total = layoutManager.getItemCount();
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
				// Load older tweets once the end of the list becomes visible
				if (!loading) { 
					// For example, first visible 15 plus 5 visible reaches a total of 20 and
					// triggers loadOlder; an empty list gives -1 plus 0, which is below 0, so it
					// does not.
					if ((visibleItemCount + firstVisibleItem) >= total) { 
				        loadOlder();
					}
				}
			}
		});
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	             @Override
	             public final void onRefresh() {
	            	 refreshNewer();
	             }
			});
		}
		// The first load goes through the older path; with an empty adapter getOlderPaging returns
		// null.
		loadOlder();


	    findViewById(R.id.contentAdLayout);
	    AdPosition adPosition = AdPosition.NONE;
	    // Ads stay disabled here, and onDelayedAdLoad repeats the same steps.
	    AdManager.setEnabled(false);
}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.twitter_list_options_menu, menu);
		// refreshItem is null until the menu exists, so showRefreshing calls made before this
		// point could not expand it.
		refreshItem = menu.findItem(R.id.refresh);

	    if (loading) {
	    	// Re-shows the indicator on the new menu item when a fetch started before the menu was
	    	// built.
	    	showRefreshing();
	    }
		return (super.onCreateOptionsMenu(menu));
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
				// Same path as a swipe: fetch tweets newer than the top one.
				refreshNewer();
				return (true);
		}
		return (super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing cancels the fetch in flight through hideRefreshing.
		hideRefreshing();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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
		// The layout supplies recycler, which onCreate uses without a null check, and
		// swipe_container, which may be absent.
		setContentView(R.layout.twitter_main);
	}
}
