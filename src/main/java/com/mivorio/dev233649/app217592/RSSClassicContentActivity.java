/*
 * Shows feed items handed over in the starting intent as a sideways pager of web pages, opening on
 * the chosen item. onCreate reads the serialized item list, the start position and the title from
 * the extras and gives the list to an adapter. The adapter builds each page's HTML only when the
 * pager asks for it, and destroys the page when the pager drops it. The Up button returns through
 * an intent that the list screen supplied and finishes this screen; any other menu item goes to
 * the base class.
 */
package com.mivorio.dev233649.app217592;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.util.List;

/**
 * The item screen of the feed lists: one web page per feed item, paged sideways.
 */
public class RSSClassicContentActivity extends MivorioActivity {

    public static final String EXTRA_ITEMS = "com.mivorio.dev233649.app217592.extra.RSS_ITEMS";
    public static final String EXTRA_POSITION = "com.mivorio.dev233649.app217592.extra.POSITION";
    public static final String EXTRA_UP_INTENT = "com.mivorio.dev233649.app217592.extra.UP_INTENT";
    public static final String EXTRA_TITLE = "com.mivorio.dev233649.app217592.extra.TITLE";

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        // The pager lookup below runs after super.onCreate, so the layout holding R.id.pager must
        // already be in place by then.
        super.onCreate(savedInstanceState);
        // The cast is unchecked, so the sender must put a List of RSSItem, which is Serializable,
        // under this key.
        List<RSSItem> items = (List<RSSItem>) getIntent().getSerializableExtra(EXTRA_ITEMS);
        // Without a position the pager opens on the first item.
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        WebViewPager pager = (WebViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ItemPagerAdapter(items));
        // Passing false skips the scroll animation, so the screen appears directly on the tapped
        // item.
        pager.setCurrentItem(position, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_content);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the extra is absent, the Home press falls through to the base class.
        Intent upIntent = getIntent().getParcelableExtra(EXTRA_UP_INTENT);
        if (item.getItemId() == android.R.id.home && upIntent != null) {
            // The list's Up intent clears the top and reuses the list, so it is not recreated.
            startActivity(upIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Builds each page from one RSSItem, with the page view itself as the pager's key object.
     */
    private class ItemPagerAdapter extends PagerAdapter {
        private final List<RSSItem> items;

        ItemPagerAdapter(List<RSSItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RSSItem item = items.get(position);
            StringBuilder html = new StringBuilder();
            // Link and title are escaped, and String.valueOf writes a null as the text "null"; a
            // title "A & B" becomes "A &amp; B".
            html.append("<h2><a href=\"").append(TextUtils.htmlEncode(String.valueOf(item.link))).append("\">")
                    .append(TextUtils.htmlEncode(String.valueOf(item.title))).append("</a></h2>");
            if (item.date != null) {
                // The date uses the default locale's medium style.
                html.append("<p>").append(TextUtils.htmlEncode(
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date))).append("</p>");
            }
            if (item.mediaUrl != null) {
                // The max-width style keeps wide images inside the page width.
                html.append("<img src=\"").append(TextUtils.htmlEncode(item.mediaUrl))
                        .append("\" style=\"max-width:100%\">");
            }
            if (item.description != null) {
                // The description goes in unescaped, because it is HTML markup from the feed.
                html.append(item.description);
            }
            ExtendedWebView page = new ExtendedWebView(RSSClassicContentActivity.this);
            // Using the item's link as base URL makes relative links and images in the description
            // resolve against the item's own page.
            page.loadDataWithBaseURL(item.link, html.toString(), "text/html", "utf-8", null);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page is removed from the pager and then destroyed, so the web view's resources
            // go with it.
            container.removeView((View) object);
            ((ExtendedWebView) object).destroy();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the added view as its key.
            return view == object;
        }
    }
}
