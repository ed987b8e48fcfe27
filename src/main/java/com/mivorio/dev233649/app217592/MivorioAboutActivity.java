/*
 * Builds a static About screen when created and logs a screen view each time it starts. onCreate
 * tints the status bar on Lollipop and later and installs the toolbar as action bar with an up
 * arrow. It then fills each optional view with formatted strings, HTML links or visibility
 * changes. Every lookup is null-checked, so a layout lacking any of these views still loads. The
 * logo and banner share one click listener that opens the website externally, and the up arrow
 * closes the activity.
 */
package com.mivorio.dev233649.app217592;

import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class MivorioAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor needs API 21, and the window only paints the status bar colour once
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag is added first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils2.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar nothing is installed and getSupportActionBar may then return null,
        // which the next block checks before configuring it.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title is the about_dialog_title format with the app name substituted into it.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView version = (TextView)findViewById(R.id.app_version);
        if (version != null) {
            // Html.fromHtml renders any markup in the formatted version string instead of showing
            // the tags as text.
            version.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersionInfo.getVersionName(this))));
        }

        TextView developer = (TextView)findViewById(R.id.app_developer);
        if (developer != null) {
            // LinkMovementMethod makes the anchor in the HTML below tappable; without it the link
            // would display but not respond to touches.
            developer.setMovementMethod(LinkMovementMethod.getInstance());
            developer.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b><a href=\"https://www.mivorio.com\">sample_developer</a></b>")));
            developer.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView)findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.3.22/2.0"));
        }

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2021"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // An absent 'enable_analytics_fa' key counts as enabled, while a null preferences
            // object counts as disabled.
            boolean analyticsOn = sharedPrefs != null ? sharedPrefs.getBoolean("enable_analytics_fa", true) : false;
            // Shown if either source is on. For example, analyticsOn false with
            // AnalyticsState.isEnabled() true still gives VISIBLE; only both false gives GONE.
            analyticsNotice.setVisibility(analyticsOn || AnalyticsState.isEnabled() ? View.VISIBLE : View.GONE);
        }

        // Shared by the logo and the banner. If no installed app can open the URL, the
        // ActivityNotFoundException is caught and a short toast is shown instead of crashing.
        final View.OnClickListener linkClickListener = new View.OnClickListener() {
            public final void onClick(View v) {
                try {
                    IntentUtils.openExternalUrl(v.getContext(), "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(v.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        };

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        TextView aboutMivorio = (TextView)findViewById(R.id.about_mivorio);
        if (aboutMivorio != null) {
            aboutMivorio.setMovementMethod(LinkMovementMethod.getInstance());
            aboutMivorio.setText(Html.fromHtml(getString(R.string.about_dialog_mivorio_blurb,
                    "<b><a href=\"https://www.mivorio.com\">Mivorio</a></b>")));
        }

        View mivorioLogo = findViewById(R.id.mivorio_logo);
        if (mivorioLogo != null) {
            mivorioLogo.setOnClickListener(linkClickListener);
        }
        
        View mivorioBanner = findViewById(R.id.mivorio_banner);
        if (mivorioBanner != null) {
            mivorioBanner.setOnClickListener(linkClickListener);
        }

        TextView customText = (TextView)findViewById(R.id.custom_text);
        if (customText != null) {
            // The custom text view is hidden every time the screen is built.
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, but the item still goes to super, whose result is
        // returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // onStart runs each time the screen becomes visible, so coming back to it from another
        // screen logs another view.
        super.onStart();
        // Report analytics data
        Analytics.logScreenView(this, "About App");
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
