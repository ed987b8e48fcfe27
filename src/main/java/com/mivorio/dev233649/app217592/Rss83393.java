/*
 * Configures a card-style feed list screen by overriding hooks of RSSActivityBase: grid numbers,
 * theme, feed URL and title from resources, a CardListAdapter on a wide card layout, and the class
 * opened for an item. In onCreate it sets the toolbar title, looks up swipe_container and
 * registers a listener that calls loadFeed(true) on each pull. The showProgress and onFeedStopped
 * overrides switch that view's spinner on and off. The binding helper and parent checker are
 * static, so every instance of this class shares them.
 */
package com.mivorio.dev233649.app217592;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/**
 * RSS feed list shown as wide cards with pull-to-refresh.
 */
public class Rss83393 extends RSSActivityBase
{
	/**
	 * Null until getItemBindingUtils first runs; because it is static, the helper created then is
	 * reused by every later instance of this activity.
	 */
	private static TitleDateDescBindingUtils itemBindings;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	// Layout details
	private boolean mediaSupported = true;
	RSSActivityBase.ClickAction clickAction = RSSActivityBase.ClickAction.SHOW_RSS_CONTENT;

	/**
	 * Null until onCreate assigns it after super.onCreate, and still null if the layout has no
	 * swipe_container; every use below checks for null first.
	 */
	private SwipeRefreshLayout swipeRefreshLayout;
	
	@Override
	protected int getLayoutColumns() { return 4; }

	
	@Override
	protected int getLayoutStyle() { return 0; }

	@Override
	protected int getLayoutMinSpans() { return 4; }

	@Override
	protected int getLayoutMaxSpansPortrait() { return 4; }

	@Override
	protected int getLayoutMaxSpansLandscape() { return 5; }

	@Override
	protected float getLayoutMinSpanSize() { return 180.0f; }
	
	@Override
	protected float getLayoutMaxSpanSize() { return 0.0f; }

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() { return true; }

	@Override
	protected float getDecorationSize() { return 4.0f; }
	
	@Override
	protected int getDecorationType() { return 1; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return true; }
	
	@Override
	protected final String getActivityTypeForAnalytics() { return "RSS"; }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitleForAnalytics() { return getString(R.string.Rss83393_activity_title); }
	
	@Override
	protected final int getThemeResourceId() { return R.style.ActivityTheme_Rss83393; }
	
	@Override
	protected final String getFeedUrl() { return getString(R.string.Rss83393_rss_feed_url); }
	
	/**
	 * createAdapter passes the same flag to CardListAdapter, so changing mediaSupported changes both
	 * media support and the adapter.
	 */
	@Override
	protected final boolean isMediaSupported() { return mediaSupported; }
	
	@Override
	protected final RSSActivityBase.ClickAction getClickAction() { return clickAction; }
	
	@Override
	protected final Class<?> getDetailActivityClass() {
	    return RSSClassicContentActivity.class;
	}
	
	@Override
	public ItemBindingUtils getItemBindingUtils() { 
		if (itemBindings == null)
			itemBindings = new TitleDateDescBindingUtils();
		return itemBindings;
	}
	
	@Override
	protected RecyclerView.Adapter createAdapter() {
	    // The activity fills all three leading arguments; the last two pass the same
	    // mediaSupported flag that isMediaSupported reports and a fixed "16:9" ratio string.
	    return new CardListAdapter(this, this, this,
	    	R.layout.card_wide_scrim_title_date_desc_01, mediaSupported, "16:9");
	}
	
	@Override
	protected void setContentView() { setContentView(R.layout.rss_main); } 
	
	@Override
	protected final Intent getUpIntent() {
		return ThemeUtils.buildIntent(this, Rss83393.class);
	}
	
	@Override
	protected final void onFeedStopped() {
		// Handle changes to the RefreshLayout
		if (swipeRefreshLayout != null) {
            // Remove progress indicator.
			swipeRefreshLayout.setRefreshing(false);
		}	
    }
	
	@Override
    protected final void showProgress() { 
		if (swipeRefreshLayout != null) {
	        // Show progress indicator.
			swipeRefreshLayout.setRefreshing(true);
		}
    }	

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		// The findViewById lookup below runs after super.onCreate and finds swipe_container only
		// if a content view is in place by then; on null the pull listener is never attached.
		setToolbarTitle(R.string.Rss83393_activity_title);

		// Get views
		swipeRefreshLayout = findViewById(R.id.swipe_container); 
        //Adding Listener
        if (swipeRefreshLayout != null) {
    		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                	// SwipeRefreshLayout shows its own spinner on a pull, and that spinner is
                	// cleared only when onFeedStopped calls setRefreshing(false).
                	loadFeed(true);
                }
    		});
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated before super runs, so super's return value decides whether it is
		// shown.
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle savedState) {
	    super.onSaveInstanceState(savedState);
	}
    
}
