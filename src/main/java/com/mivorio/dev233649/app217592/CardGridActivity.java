package com.mivorio.dev233649.app217592;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the feed screens (RSS and YouTube): their card grid, set up from the layout and decoration hooks.
 */
public abstract class CardGridActivity extends MivorioActivity {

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

    /** Gives the recycler its grid layout and, with decoration type 1, spacing on every side of each card. */
    protected void setUpCardGrid(RecyclerView recycler) {
        recycler.setLayoutManager(createLayoutManager());
        // Only type 1 adds spacing. It puts the same space on all four sides, so the gap between
        // neighbouring cards is twice that space.
        if (getDecorationType() == 1) {
            // The decoration size is in dp and is turned into pixels once here.
            final int space = UiUtils.dpToPx(this, getDecorationSize());
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
    }

    /**
     * Span count from the screen width and the minimum card width, clamped to the hooks' bounds;
     * each card then takes enough spans to be at least the minimum width (at most maxSpanSize, 0 = no bound).
     * Without natural span sizes, one span a card in the given number of columns.
     */
    private GridLayoutManager createLayoutManager() {
        Configuration config = getResources().getConfiguration();
        // Style 0 scrolls vertically; any other value scrolls horizontally.
        int orientation = getLayoutStyle() == 0 ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL;
        if (!getLayoutMatchNaturalSpanSize()) {
            return new GridLayoutManager(this, getLayoutColumns(), orientation, false);
        }
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        float minSpanSize = getLayoutMinSpanSize();
        // The max bound is applied first and then the min, so min spans wins when the two
        // conflict. Example: 400 dp wide, 150 dp cards, max 6, min 4 gives max(4, min(6, 2)) = 4
        // spans.
        final int spans = Math.max(getLayoutMinSpans(), Math.min(maxSpans, (int) (config.screenWidthDp / minSpanSize)));
        float spanWidth = (float) config.screenWidthDp / spans;
        // Continuing the example: a span is 400 / 4 = 100 dp, so a card needs ceil(150 / 100) = 2
        // spans, which puts two cards in a row.
        int cardSpans = (int) Math.ceil(minSpanSize / spanWidth);
        if (getLayoutMaxSpanSize() > 0) {
            // The max card width can shrink a card's span count, but never below 1.
            cardSpans = Math.min(cardSpans, Math.max(1, (int) (getLayoutMaxSpanSize() / spanWidth)));
        }
        // This keeps the span size between 1 and the span count, the range GridLayoutManager
        // accepts.
        final int spanSize = Math.max(1, Math.min(spans, cardSpans));
        GridLayoutManager manager = new GridLayoutManager(this, spans, orientation, false);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return spanSize;
            }
        });
        return manager;
    }
}
