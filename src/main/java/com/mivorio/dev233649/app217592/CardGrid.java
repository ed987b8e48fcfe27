package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The card grid of the feed screens (RSS and YouTube), set up from their layout and decoration hooks.
 */
final class CardGrid {

    private CardGrid() {
    }

    /**
     * Span count from the screen width and the minimum card width, clamped to the hooks' bounds;
     * each card then takes enough spans to be at least the minimum width (at most maxSpanSize, 0 = no bound).
     * Without natural span sizes, one span a card in the given number of columns.
     */
    static GridLayoutManager createLayoutManager(Context context, int style, int columns, boolean matchNaturalSpanSize,
            float minSpanSize, float maxSpanSize, int minSpans, int maxSpansPortrait, int maxSpansLandscape) {
        Configuration config = context.getResources().getConfiguration();
        int orientation = style == 0 ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL;
        if (!matchNaturalSpanSize) {
            return new GridLayoutManager(context, columns, orientation, false);
        }
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? maxSpansLandscape : maxSpansPortrait;
        final int spans = Math.max(minSpans, Math.min(maxSpans, (int) (config.screenWidthDp / minSpanSize)));
        float spanWidth = (float) config.screenWidthDp / spans;
        int cardSpans = (int) Math.ceil(minSpanSize / spanWidth);
        if (maxSpanSize > 0) {
            cardSpans = Math.min(cardSpans, Math.max(1, (int) (maxSpanSize / spanWidth)));
        }
        final int spanSize = Math.max(1, Math.min(spans, cardSpans));
        GridLayoutManager manager = new GridLayoutManager(context, spans, orientation, false);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return spanSize;
            }
        });
        return manager;
    }

    /** Decoration type 1: the given spacing (dp) on every side of each card. */
    static void addSpacing(RecyclerView recycler, int type, float sizeDp) {
        if (type == 1) {
            final int space = UiUtils.dpToPx(recycler.getContext(), sizeDp);
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
    }
}
