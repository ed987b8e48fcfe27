/*
 * Configures one RSS list screen on top of RSSActivityBase by answering its hook methods: the feed
 * address, card adapter, item binder, grid sizing, theme, analytics labels and navigation targets
 * all come from constants or resources tied to this class. onCreate runs the base setup first,
 * then finds the swipe container and sends a pull gesture to loadFeed(true). showProgress and
 * onFeedStopped turn that container's spinner on and off. Both do nothing until onCreate has found
 * the view, or if the layout has no such view.
 */
package com.mivorio.dev233649.app217592;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss32377 extends RSSActivityBase {
    private SwipeRefreshLayout refreshLayout;
    /**
     * The adapter gets this value once, when it is built, so changing the field afterwards would
     * change isMediaSupported but not an adapter that already exists.
     */
    private boolean mediaSupported = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Package-private and not final, so other code in this package can change what a tap does
     * after the activity is constructed.
     */
    RSSActivityBase.ClickAction clickAction = RSSActivityBase.ClickAction.SHOW_RSS_CONTENT;

    @Override
    protected final RSSActivityBase.ClickAction getClickAction() {
        return this.clickAction;
    }

    @Override
    protected final String getFeedUrl() {
        // The feed address is read from a string resource, so pointing the screen at another feed
        // needs no code change.
        return getString(R.string.Rss32377_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {
        return this.mediaSupported;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Passes this activity for all three leading parameters, so it must fit whatever roles
        // those slots need; the card layout, media flag and 16:9 ratio string are fixed here.
        return new CardListAdapter(this, this, this,
                R.layout.card_wide_scrim_title_desc_01, this.mediaSupported, "16:9");
    }

    @Override
    protected final String getActivityTypeForAnalytics() {
        return "RSS";
    }

    @Override
    protected final String getActivityTitleForAnalytics() {
        return getString(R.string.Rss32377_activity_title);
    }

    @Override
    protected final void onFeedStopped() {
        // The null check means a feed-state callback that arrives before onCreate's lookup, or
        // with a layout lacking swipe_container, does nothing instead of throwing.
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void showProgress() {
        if (this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Builds the binder lazily on first call; every later call, from any instance of this
        // class, gets that same static object.
        if (sItemBindingUtils == null) {
            sItemBindingUtils = new TitleDescBindingUtils();
        }
        return sItemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        // Together with a minimum of 4 spans and caps of 4 in portrait and 5 in landscape, only
        // landscape leaves room for more than the minimum span count.
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {
        return ThemeUtils.buildIntent(this, Rss32377.class);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss32377;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss32377_activity_title);
        // The lookup runs after super.onCreate returns, so swipe_container is found only if the
        // content view exists by then.
        this.refreshLayout = findViewById(R.id.swipe_container);
        if (this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // A pull gesture passes true to the inherited loadFeed; what that flag changes
                    // is up to the base class.
                    Rss32377.this.loadFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list options before delegating, so the base call sees these items in the
        // same menu and its return value decides whether the menu is shown.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only delegates; this class saves no state of its own, and refreshLayout is looked up
        // again on each onCreate.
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
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    private static TitleDescBindingUtils sItemBindingUtils;
}
