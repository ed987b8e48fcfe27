/*
 * Holds the setup every screen shares: a subclass supplies the layout through setContentView, then
 * onCreate installs the toolbar found at R.id.toolbar and shows the Up arrow when the subclass
 * reports a reachable parent or a detail screen. Up then closes the screen. The remaining methods
 * are defaults or empty hooks for subclasses to override.
 */
package com.mivorio.dev233649.app217592;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the layout, installs the toolbar and shows Up when the dashboard
 * lists the screen or the screen is a detail screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether the dashboard lists an activity, so that Up leads back to it. */
    public static class ParentChecker {
        private Boolean reachable;

        public boolean isReachable(MivorioActivity activity, String key) {
            // The first call's answer is cached in reachable and returned on every later call,
            // whatever activity or key is passed.
            if (reachable == null) {
                reachable = Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
            }
            return reachable;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because the toolbar exists only once the layout is
        // set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // With no toolbar installed this is whatever action bar the theme provides, possibly null.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isParentReachable() || isDetailActivity())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            // Without an action bar the title goes on the window instead.
            setTitle(titleId);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf gives "null" when the title is null.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen, returning to whatever lies below it on the back stack
            // rather than starting a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
