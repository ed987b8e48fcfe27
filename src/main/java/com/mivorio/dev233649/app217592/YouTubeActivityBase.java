package com.mivorio.dev233649.app217592;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the YouTube video screens: a grid of the videos the provider holds for the screen's
 * feed, filled by YouTubeService, whose start and end broadcasts drive the load hooks.
 */
public abstract class YouTubeActivityBase extends MivorioActivity {

    private static final String FEED_STARTING = "com.mivorio.dev233649.app217592.intent.action.FEED_STARTING";
    private static final String FEED_PROCESSED = "com.mivorio.dev233649.app217592.intent.action.FEED_PROCESSED";

    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!getFeedUrl().equals(intent.getStringExtra("URL"))) {
                return;
            }
            if (FEED_STARTING.equals(intent.getAction())) {
                onLoadStarted();
            } else {
                onLoadFinished();
            }
        }
    };

    private final LoaderManager.LoaderCallbacks<Cursor> videoLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(YouTubeActivityBase.this, YouTubeContract.Videos.CONTENT_URI, null,
                    YouTubeContract.Videos.CHANNEL_ID + " = ?", new String[] {String.valueOf(getChannelId())},
                    YouTubeContract.Videos.PUBLISHED_AT + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            ((YouTubeAdapter) adapter).swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            ((YouTubeAdapter) adapter).swapCursor(null);
        }
    };

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract String getFeedUrl();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract void onLoadStarted();

    protected abstract void onLoadFinished();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(createLayoutManager());
        if (getDecorationType() == 1) {
            final int space = UiUtils.dpToPx(this, getDecorationSize());
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(FEED_STARTING);
        filter.addAction(FEED_PROCESSED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(feedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(feedReceiver, filter);
        }
        getSupportLoaderManager().initLoader(0, null, videoLoader);
        loadFeed(false, false);
    }

    /** A vertical grid: a span count from the screen width, each card as wide as it needs. */
    private GridLayoutManager createLayoutManager() {
        Configuration config = getResources().getConfiguration();
        final int spans;
        if (getLayoutMatchNaturalSpanSize()) {
            int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
            spans = Math.max(getLayoutMinSpans(), Math.min(maxSpans, (int) (config.screenWidthDp / getLayoutMinSpanSize())));
        } else {
            spans = getLayoutColumns();
        }
        GridLayoutManager manager = new GridLayoutManager(this, spans,
                getLayoutStyle() == 0 ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL, false);
        if (getLayoutMatchNaturalSpanSize()) {
            final float spanWidthDp = (float) config.screenWidthDp / spans;
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return Math.min(spans, (int) Math.ceil(getLayoutMinSpanSize() / spanWidthDp));
                }
            });
        }
        return manager;
    }

    /** A stable id for this screen's feed: the provider's channel_id of its videos. */
    private long getChannelId() {
        return getFeedUrl().hashCode();
    }

    protected void refresh() {
        loadFeed(true, false);
    }

    /** Starts YouTubeService on this screen's feed: the first page (stale videos removed) or the next. */
    protected void loadFeed(boolean force, boolean nextPage) {
        Intent intent = new Intent(this, YouTubeService.class);
        intent.putExtra("CHANNEL_ID", getChannelId());
        intent.putExtra("URL", getFeedUrl());
        intent.putExtra("NEXT_PAGE", nextPage);
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", !nextPage);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(feedReceiver);
        super.onDestroy();
    }
}
