package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view that tells a WebViewPager whether it can still scroll its page sideways.
 */
public class ExtendedWebView extends WebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Negative directions ask about the left, positive about the right, as in
     * View.canScrollHorizontally.
     */
    public boolean canScrollContent(int direction) {
        return canScrollHorizontally(direction);
    }
}
