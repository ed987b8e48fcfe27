package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull-up-to-load for the list it holds: an upward drag of 64 dp while the list is at its end
 * shows a progress strip at the bottom and calls the listener. The project's own class in the
 * support library's package; the listener {@link a} and the flag {@link #b} keep the names the
 * screens call.
 */
public class BottomSwipeRefreshLayout extends FrameLayout {

    /** Called when a bottom pull starts a load. */
    public interface a {
        void a();
    }

    /** True while the bottom indicator is shown. */
    public boolean b;

    private a listener;
    private final FrameLayout indicator;
    private final float pullDistance;
    private float downY;

    public BottomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 64 dp in pixels, also the indicator's height. At density 2.0 that is 128 px.
        pullDistance = 64 * context.getResources().getDisplayMetrics().density;
        indicator = new FrameLayout(context);
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        indicator.addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        indicator.setVisibility(View.GONE);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(pullDistance), Gravity.BOTTOM));
    }

    public void setOnBottomRefreshListener(a listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        b = refreshing;
        indicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        if (refreshing) {
            // The indicator is added before any inflated child, so without this the list would be
            // drawn over it.
            indicator.bringToFront();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The pull is measured from the last ACTION_DOWN, and downY minus the current y grows as
        // the finger moves up. A load starts only while b is false, a listener is set and the list
        // cannot scroll further down.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !b && listener != null
                && downY - ev.getY() >= pullDistance && !canScrollVertically(1)) {
            // b is set before the listener runs, so later moves in the same gesture cannot start a
            // second load.
            setRefreshing(true);
            listener.a();
        }
        // Every event still reaches the children, so the list keeps scrolling during the pull.
        return super.dispatchTouchEvent(ev);
    }

    /** The held list's answer, which SwipeRefreshLayout asks of its direct child. */
    @Override
    public boolean canScrollVertically(int direction) {
        View target = getTarget();
        return target != null && target.canScrollVertically(direction);
    }

    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            // Skips the indicator. Null means only the indicator is held.
            if (getChildAt(i) != indicator) {
                return getChildAt(i);
            }
        }
        return null;
    }
}
