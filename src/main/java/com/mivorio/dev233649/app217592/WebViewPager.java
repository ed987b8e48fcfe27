/*
 * A ViewPager that lets an embedded ExtendedWebView take a horizontal drag while its content can
 * still scroll that way, so the swipe scrolls the page instead of switching pages.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager
{
    public WebViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // Let an embedded web view consume horizontal drags it can still scroll
    @Override
    public final boolean canScroll(final View view, final boolean checkView, final int dx, final int x, final int y) {
        if (view instanceof ExtendedWebView) {
            // The sign of dx is flipped before asking the web view; other views use ViewPager's
            // own check.
            return ((ExtendedWebView)view).canScrollContent(-dx);
        }
        return super.canScroll(view, checkView, dx, x, y);
    }
}
