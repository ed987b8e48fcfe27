/*
 * Shows a paged, scrolling list of tweets for a screen name and list name read from resources.
 * Each page is fetched by a background TimelineTask, which reports back through the
 * TweetFetchListener callbacks onTweetsLoaded, onRateLimited or onError. loadNewer and loadOlder
 * share one loading flag, turn on the refresh indicators and build a Paging bound from the first
 * or last tweet ID. A single result cache is handed to every task and merged with the new entries
 * that each task returns. The rate-limit retry time is kept in shared preferences.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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

public class Twitter14090 extends MivorioActivity implements TweetFetchTask.TweetFetchListener {
	int themeId=-1;
	/**
	 * These are static, so every instance shares them. onCreate overwrites them from resources,
	 * and screenName and listName are the arguments passed to each task's execute call.
	 */
	private static String screenName="", listName="", searchString="";
	/**
	 * Passed into every TimelineTask. onTweetsLoaded only adds keys that are missing, so an
	 * existing key keeps its first value.
	 */
	private final ConcurrentHashMap<String, String> resultCache = new ConcurrentHashMap<String, String>(20);
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	protected TweetAdapter adapter;
	private MenuItem refreshItem;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Fixed at 1 by the constructor and passed to followUser as the source of the follow request.
	 */
	private final int sourceType;

	private String consumerKey= "YOUR_CONSUMER_KEY", consumerSecret= "YOUR_CONSUMER_SECRET", accessToken="", accessTokenSecret="";

	public Twitter14090() {
		sourceType=1;
	}
	
	private Toast currentToast=null;
	private boolean refreshRequested=false;
	private boolean alive=false;
	/**
	 * Returns null in four cases: a negative position, an empty adapter, an out-of-range index
	 * (the exception is swallowed, leaving item null), or blank tweet text. Otherwise it wraps a
	 * text/plain ACTION_SEND intent in a chooser titled with share_using.
	 */
	private Intent createShareIntent(int pos) {
		if (pos < 0) {
			return null;
		}
		
	    if(adapter==null || adapter.getItemCount()==0) {
	    	return null;	    	
	    }
		    
	    Intent sendIntent = new Intent();
	    sendIntent.setAction(Intent.ACTION_SEND);
	    Tweet item = null;
	    try {
	    item= adapter.getTweet(pos);
	    } catch(IndexOutOfBoundsException e) {};
	    if(item==null) {
	    	return null;
	    }
	    String strText = item.getText();
	    if(strText==null || strText.equals("")) {
	    	return null;
	    }
	    sendIntent.setType("text/plain");
	    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, strText);
	    return Intent.createChooser(sendIntent, getString(R.string.share_using));
	}
	
	private TweetFetchTask loadTask = null;
	
	/**
	 * Each call replaces loadTask. The paging and newer flag given here come back unchanged in
	 * onTweetsLoaded, which uses them to choose between top and bottom insertion.
	 */
	private void startLoad(Paging paging, boolean newer) {
		loadTask = new TimelineTask(resultCache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, newer);
		loadTask.execute(screenName, listName);
	}
	
	private void showRefreshing() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(true);
		}
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	/**
	 * Besides clearing both indicators, this cancels any task still running. That is why onPause
	 * stops an in-flight load.
	 */
	private void hideRefreshing() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	/**
	 * Returns null when the adapter is empty, so the first load has no upper bound. Example: if
	 * the last tweet has id 500, maxId becomes 499, so that tweet is not fetched again.
	 */
	private Paging getOlderPaging() {
		Paging paging = null;
		if (adapter != null) {
			int lastIndex = adapter.getItemCount() - 1;
			if (lastIndex >= 0 ) {
				try {
					if (lastIndex < adapter.getItemCount()) {
						Tweet tweet = adapter.getTweet(lastIndex);
						if (tweet != null && tweet.hasId() ) {
							paging = new Paging();
							paging.setMaxId(tweet.getId() - 1);
						}
					}
				} catch (ArrayIndexOutOfBoundsException ex) {
					ex.printStackTrace();
				}
			}
		}
		return paging;
	}

	/**
	 * Always returns a Paging. With an empty adapter, or a first tweet without an ID, no sinceId
	 * is set.
	 */
	private Paging getNewerPaging() {
		Paging paging = new Paging();
		if (adapter != null) {
			try {
				if (adapter.getItemCount() > 0) {
					Tweet tweet = adapter.getTweet(0);
					if (tweet != null && tweet.hasId() ) {
						paging.setSinceId(tweet.getId() );
					}
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}
		}
		return paging;
	}

	/**
	 * Set by loadNewer and loadOlder, and cleared only in onTweetsLoaded and onRateLimited. While
	 * it is true, every further load request, including the scroll-triggered ones, returns at
	 * once.
	 */
	boolean loading=false;
	
	final void loadNewer() {
		if (loading) return;
		loading = true;
		showRefreshing();
		startLoad(getNewerPaging(), true);
	};

	final void loadOlder() {
		if (loading) return;
		loading = true;
		showRefreshing();
		startLoad(getOlderPaging(), false);
	};
	
	@Override
	public final String getRetryTime() {
		String retryTime = "";
		// Both the getter and the setter use the "TWITTER_PREFS" file and the RETRY_TIME key. An
		// unset value reads back as the empty string.
		SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
		if (prefs != null) {
			retryTime = prefs.getString("RETRY_TIME", "");
		}
		return retryTime;
	}
	
	@Override
	public final void setRetryTime(String retryTime) {
		if (retryTime != null) {
			SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putString("RETRY_TIME", retryTime);
					prefsEditor.commit();
				}
			}
		}
	}
	
	@Override
	public final void onRateLimited(Date retryTime) {
		// Example: a retry 150000 ms ahead gives 2 minutes by integer division. A retry 30000 ms
		// ahead gives 0, which is shown as 1. A retry time already past gives a negative value,
		// also shown as 1. Only an exact zero difference takes the clock-time branch.
		long sleepTimeMilliseconds = retryTime.getTime() - System.currentTimeMillis();
		long sleepTimeMinutes = sleepTimeMilliseconds / (60 * 1000);
		String strMessage;
		if (sleepTimeMilliseconds != 0) {
			strMessage = getString(R.string.twitter_rate_limit_exceeded_minutes, (sleepTimeMinutes <= 0 ? 1 : sleepTimeMinutes));
		} else {
			// Formats the retry instant as a 12-hour time with an AM/PM marker in the device's
			// default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
			sdf.setTimeZone(TimeZone.getDefault());
			strMessage = getString(R.string.twitter_rate_limit_exceeded_time, sdf.format(retryTime));
		}
		final Toast toast = Toast.makeText(this, strMessage, Toast.LENGTH_LONG);
		showToast(toast);
		
		hideRefreshing();
		loading = false;
	}
	
	@Override
	public final void onTweetsLoaded(List<Tweet> twitterStatusList, HashMap<String,String> newCacheEntries, boolean newer, Paging paging) {
		if (adapter != null && twitterStatusList != null) {
			if (newer) {
				//Newer tweets: iterate backwards, inserting each one at the top
				ListIterator<Tweet> li = twitterStatusList.listIterator(twitterStatusList.size());
				while (li.hasPrevious()) {
					Tweet tweet = li.previous();
					if (tweet != null && tweet.hasId() && paging != null && tweet.getId() != paging.getSinceId()) {
						adapter.addToTop(tweet);
					}
				}
			} else {
				//Older tweets: iterate forwards, appending each one at the bottom
				for (Tweet tweet : twitterStatusList) {
					adapter.addToBottom(tweet);
				}
			}
		}
		if (newCacheEntries != null) {
			for (Map.Entry<String, String> entry : newCacheEntries.entrySet()) {
				String cacheValue = resultCache.get(entry.getKey());
				if (cacheValue == null) {
					resultCache.put(entry.getKey(), entry.getValue());
				}
			}
		}
		// Cleared before hideRefreshing so that the finished task is not cancelled there.
		loadTask = null;
		hideRefreshing();
		loading = false;
	}
	
	@Override
	public final void onError(String message) {
		final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		showToast(toast);
	}
	
	private void showToast(Toast toast) {
		if (toast != null) {
			toast.show();
		}
	}
	

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Twitter14090_activity_title);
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

	private static ParentChecker parentChecker = new ParentChecker();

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
		// The context menu carries the list position in the item's group ID.
		int position = item.getGroupId();
		switch (item.getItemId()) {
		case R.id.share:
			if (position < 0 ) {
				return super.onContextItemSelected(item);
			}
			Intent shareIntent = createShareIntent(position);
			if (shareIntent != null) {
				try {
					startActivity(shareIntent);		
				} catch( android.content.ActivityNotFoundException ex) {
					//Ignore
				}
			}
		    return true;
		case R.id.follow_user:
			// Unlike the share case, this passes the position on without checking for negative
			// values.
			adapter.followUser(this, position, sourceType);
			return true;
		}
	    return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Twitter14090_activity_title);
		
		swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);

		// The theme ID is looked up only while it still holds the -1 initial value.
		if(themeId==-1) {
			themeId=ThemeUtils.getThemeId(this);
		}		
	
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter changes do not change the RecyclerView's own size.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		Resources resources = getApplicationContext().getResources();
		if (resources != null) {
			screenName = resources.getString(R.string.Twitter14090_screen_name);
			listName = resources.getString(R.string.Twitter14090_list_name);
			searchString = resources.getString(R.string.Twitter14090_search_string);
		}
		
		adapter = new TweetAdapter(this, new ArrayList<Tweet>());
		recycler.setAdapter(adapter);

		recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy){
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

				if (!loading) {
					// Triggers when the last item is visible. Example: 5 visible children with the
					// first at position 15 and 20 items in total gives 20 >= 20, so older tweets
					// load. A short list that fits on screen also triggers on any scroll.
					if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
						loadOlder();
					}
				}
			}
		});
		
		if (swipeRefresh != null) {
			// Pull-to-refresh fetches tweets newer than the current top one.
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadNewer();
				} 
			});
		}
		
		// The adapter is still empty here, so this first request goes out with null paging.
		loadOlder();

		//Content ad
		View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdPosition adPosition = AdPosition.NONE;
    	AdManager.setEnabled(false);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.twitter_list_options_menu, menu);
	    refreshItem = menu.findItem(R.id.refresh);
	    // The menu can be created after a load has already started. This reapplies the indicator
	    // to the newly found refresh item.
	    if (loading) {
	    	showRefreshing();
	    }
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		View contentAdLayout = findViewById(R.id.contentAdLayout);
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
	        	// Shares the loading guard with swipe refresh, so tapping during a load does
	        	// nothing.
	        	loadNewer();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
		
	@Override
	public void onPause() {
		super.onPause();
		// Through hideRefreshing this also cancels the running task when the activity is paused.
		hideRefreshing();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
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
		// Supplies the layout that holds the swipe_container, recycler and contentAdLayout views
		// looked up in onCreate.
		setContentView(R.layout.twitter_main);
	}
	
}
