/*
 * Configures a YouTube list screen on top of YouTubeActivityBase. The feed address comes from the
 * Youtube31203_youtube_feed_url string, items are shown through a YouTubeAdapter given "16:9", and
 * the layout, decoration and toolbar choices are fixed return values. onCreate wires two pull
 * gestures: the top one calls refresh() and the bottom one calls loadFeed(true, true).
 * onLoadStarted and onLoadFinished drive the matching indicators, and because either view may be
 * absent from the layout, each use is null-checked.
 */
package com.mivorio.dev233649.app217592;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube31203 extends YouTubeActivityBase {

	private BottomSwipeRefreshLayout bottomSwipeRefresh;

	/**
	 * Static, so getItemBindingUtils creates one YouTubeItemBindingUtils lazily and every instance
	 * of this class in the process shares it.
	 */
	private static YouTubeItemBindingUtils itemBindings = null;

	/**
	 * Also static and shared across instances; isParentReachable queries it with "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private SwipeRefreshLayout swipeRefresh;

	@Override
	protected RecyclerView.Adapter createAdapter()
	{
		return new YouTubeAdapter(this, "16:9");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Youtube31203_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "YouTube";
	}

	@Override
	protected float getDecorationSize()
	{
		return 4F;
	}

	@Override
	protected int getDecorationType()
	{
		return 1;
	}

	@Override
	protected final String getFeedUrl()
	{
		return getString(R.string.Youtube31203_youtube_feed_url);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils()
	{
		if (itemBindings == null)
		{
			itemBindings = new YouTubeItemBindingUtils();
		}
		return itemBindings;
	}

	@Override
	protected int getLayoutColumns()
	{
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize()
	{
		return 0F;
	}

	@Override
	protected int getLayoutMaxSpansLandscape()
	{
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize()
	{
		return 180F;
	}

	@Override
	protected int getLayoutMinSpans()
	{
		return 4;
	}

	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected final void onLoadFinished()
	{
		// The top indicator is cleared on every finish, whichever gesture or call started the
		// load.
		if (swipeRefresh != null)
		{
			swipeRefresh.setRefreshing(false);
		}
		if (bottomSwipeRefresh != null)
		{
			// The bottom indicator is dismissed here only when b is set, and then after a 350 ms
			// delay; onLoadStarted never turns it on.
			if (bottomSwipeRefresh.b)
			{
				if (recyclerView != null)
				{
					// Hide the bottom indicator and reveal the newly loaded items
					recyclerView.postDelayed(new Runnable()
					{
						public final void run()
						{
							bottomSwipeRefresh.setRefreshing(false);
							// Scrolls 64 dp further down once the indicator hides; the runnable
							// reads the fields when it runs, not when it is posted.
							recyclerView.smoothScrollBy(0, UiUtils.dpToPx(Youtube31203.this, 64F));
						}
					}, 350L);
				}
			}
		}
	}

	@Override
	protected final void onLoadStarted()
	{
		// Only the top indicator is shown when a load starts.
		if (swipeRefresh != null)
		{
			swipeRefresh.setRefreshing(true);
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Youtube31203_activity_title);
		// The lookup follows super.onCreate because findViewById finds nothing until a content
		// view is set; a layout without this view leaves the field null and wires no top-pull
		// refresh.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (swipeRefresh != null)
		{
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				public final void onRefresh()
				{
					refresh();
				}
			});
		}

		bottomSwipeRefresh = (BottomSwipeRefreshLayout) findViewById(R.id.bottom_swipe_container);
		if (bottomSwipeRefresh != null)
		{
			// A pull at the bottom asks for another load through loadFeed(true, true) rather than
			// refresh().
			bottomSwipeRefresh.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.a()
			{
				public final void a()
				{
					loadFeed(true, true);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume()
	{
		super.onResume();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void setContentView()
	{
		// youtube_main must contain swipe_container and bottom_swipe_container for both pull
		// gestures to be wired.
		setContentView(R.layout.youtube_main);
	}
}
