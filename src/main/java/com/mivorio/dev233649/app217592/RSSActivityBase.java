/*
 * Loads the feed on resume through FeedTask, which downloads and parses it off the UI thread and
 * passes the list to the CardListAdapter back on the UI thread. The items field also serves as a
 * cache: once it is set, or restored from saved state, resume does not reload, and the refresh
 * menu item forces a new download. Tapping a card opens the detail activity with the whole list
 * and the card's position.
 */
package com.mivorio.dev233649.app217592;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Base of the feed list screens: downloads the RSS feed that a subclass names, shows its items as
 * cards in a grid and opens the tapped item in the detail screen.
 */
public abstract class RSSActivityBase extends CardGridActivity
        implements CardListAdapter.CardClickListener, CardListAdapter.BindingProvider {

    public enum ClickAction { SHOW_RSS_CONTENT }

    private static final String TAG = "RSSActivityBase";
    private static final String STATE_ITEMS = "rss_items";

    protected RecyclerView.Adapter adapter;
    protected ArrayList<RSSItem> items;
    /**
     * Set when a load starts and cleared in onPostExecute; while it is set, loadFeed starts no
     * other load.
     */
    private FeedTask feedTask;

    protected abstract ClickAction getClickAction();

    protected abstract String getFeedUrl();

    protected abstract boolean isMediaSupported();

    protected abstract RecyclerView.Adapter createAdapter();

    /** Called when a load ends, whether it succeeded or failed. */
    protected abstract void onFeedStopped();

    /** Called when a load starts. */
    protected abstract void showProgress();

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    protected abstract int getThemeResourceId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, where the base class sets the layout.
        setTheme(getThemeResourceId());
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate, which has already set the layout that holds the
        // recycler.
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        setUpCardGrid(recycler);
        adapter = createAdapter();
        recycler.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFeed(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (items != null) {
            outState.putSerializable(STATE_ITEMS, items);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and before onResume, so restored items turn the resume load into a
        // no-op.
        items = (ArrayList<RSSItem>) savedInstanceState.getSerializable(STATE_ITEMS);
        if (items != null) {
            ((CardListAdapter) adapter).setItems(items);
        }
    }

    /** Downloads the feed unless a load is running or, without force, the items are there already. */
    protected void loadFeed(boolean force) {
        // Example: the first resume, with items null, starts a load; later resumes return here,
        // while refresh passes force and reloads unless a load is already running.
        if (feedTask != null || (!force && items != null)) {
            return;
        }
        showProgress();
        feedTask = new FeedTask(getFeedUrl(), isMediaSupported());
        feedTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            loadFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCardClick(int position) {
        if (getClickAction() == ClickAction.SHOW_RSS_CONTENT) {
            Intent intent = new Intent(this, getDetailActivityClass());
            // The detail screen gets the full list plus the tapped index, not only the one item.
            intent.putExtra(RSSClassicContentActivity.EXTRA_ITEMS, items);
            intent.putExtra(RSSClassicContentActivity.EXTRA_POSITION, position);
            intent.putExtra(RSSClassicContentActivity.EXTRA_UP_INTENT, getUpIntent());
            intent.putExtra(RSSClassicContentActivity.EXTRA_TITLE, getActivityTitleForAnalytics());
            startActivity(intent);
        }
    }

    private class FeedTask extends AsyncTask<Void, Void, ArrayList<RSSItem>> {
        private final String url;
        private final boolean withMedia;

        FeedTask(String url, boolean withMedia) {
            this.url = url;
            this.withMedia = withMedia;
        }

        @Override
        protected ArrayList<RSSItem> doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // HTTP error codes make getInputStream throw, so they reach the catch along with
                // network and parse errors.
                try (InputStream in = connection.getInputStream()) {
                    return RSSFeedParser.parse(in, withMedia);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "Feed not loaded: " + url, e);
                // Null tells onPostExecute the load failed, so the previous items stay on screen.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<RSSItem> result) {
            // Cleared first so that a later loadFeed can start again, after success or failure
            // alike.
            feedTask = null;
            if (result != null) {
                items = result;
                ((CardListAdapter) adapter).setItems(items);
            }
            onFeedStopped();
        }
    }
}
