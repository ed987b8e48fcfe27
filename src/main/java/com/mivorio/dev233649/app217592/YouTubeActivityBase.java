/*
 * Abstract activity for a video grid. onCreate installs the subclass's adapter, registers a
 * receiver for the feed broadcasts, starts a cursor loader over the provider's videos table and
 * asks YouTubeService for the first page. The feed URL from getFeedUrl does two jobs: it filters
 * incoming broadcasts, and its hash code gives the channel id used in the loader query and in the
 * service request. Subclasses supply the adapter and react to load start and end. The adapter must
 * be a YouTubeAdapter because the loader callbacks cast to it.
 */
package com.mivorio.dev233649.app217592;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the YouTube video screens: a grid of the videos the provider holds for the screen's
 * feed, filled by YouTubeService, whose start and end broadcasts drive the load hooks.
 */
public abstract class YouTubeActivityBase extends CardGridActivity {

    private static final String FEED_STARTING = "com.mivorio.dev233649.app217592.intent.action.FEED_STARTING";
    private static final String FEED_PROCESSED = "com.mivorio.dev233649.app217592.intent.action.FEED_PROCESSED";

    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    /**
     * A broadcast carrying another feed's URL, or no URL, is dropped. Any action other than
     * FEED_STARTING that passes the filter counts as the end of a load.
     */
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

    /**
     * Loader 0 queries only this screen's channel id, newest published_at first as the stored text
     * sorts. The provider's change notifications make it requery after each write and hand the new
     * cursor to the adapter.
     */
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

        // On reset the adapter drops its cursor, so it stops reading one the loader is about to
        // close.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            ((YouTubeAdapter) adapter).swapCursor(null);
        }
    };

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract String getFeedUrl();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract void onLoadStarted();

    protected abstract void onLoadFinished();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        setUpCardGrid(recyclerView);
        // The adapter has to exist before initLoader, whose callbacks may deliver an already
        // loaded cursor straight away.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(FEED_STARTING);
        filter.addAction(FEED_PROCESSED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 the receiver is registered as not exported, so other apps cannot send it
        // these actions.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(feedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(feedReceiver, filter);
        }
        getSupportLoaderManager().initLoader(0, null, videoLoader);
        // Runs after the receiver is registered, so the service's broadcasts for this load are
        // received.
        loadFeed(false, false);
    }

    /** A stable id for this screen's feed: the provider's channel_id of its videos. */
    private long getChannelId() {
        // The same URL always gives the same id, because String.hashCode is fixed by the language;
        // the int is widened to long.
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
        // A first-page load asks the service to drop stored videos that are not in the feed; a
        // next-page load keeps them.
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", !nextPage);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; without it the destroyed activity would stay
        // registered.
        unregisterReceiver(feedReceiver);
        super.onDestroy();
    }
}
