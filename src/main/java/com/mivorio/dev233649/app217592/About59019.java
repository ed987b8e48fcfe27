/*
 * Shows an about screen whose name, title, HTML description and five link icons come from string
 * resources. Each view is filled and made visible only when its string is non-empty, and the icon
 * row appears once any one link is set. Tapping an icon passes its URL to openUrl, which chooses
 * between an external handler and an in-app launch. onCreate runs shared setup and the theme
 * lookup before filling views, then requests a content ad, and onDelayedAdLoad repeats that
 * request. The other overrides answer the base activity's queries for layout, toolbar, analytics
 * and parent navigation.
 */
package com.mivorio.dev233649.app217592;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About59019 extends MivorioActivity {

    /**
     * -1 marks "not yet looked up"; onCreate replaces it with ThemeUtils.getThemeId only while it
     * still holds -1.
     */
    int themeId = -1;
    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int savedState = -1;

    /**
     * Non-app URLs go through IntentUtils.openExternalUrl, where a missing handler throws and becomes a
     * short toast; app URLs go through launchAppUri, which reports failure by returning false, and
     * that toast names the URL.
     */
    public final void openUrl(String url) {
        if(!UriUtils.isAppUri(Uri.parse(url))) {
            try {
                IntentUtils.openExternalUrl(this, url);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        } else {
            if(!IntentUtils.launchAppUri(this, Uri.parse(url))) {
                Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.About59019_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed label sent to analytics, whereas the reported title comes from a localized string
        // resource.
        return "About";
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
        
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the theme lookup and before any view is filled.
        AppSetup.init(this);

        // Only set while themeId still holds -1, so an id already obtained for this instance is
        // not looked up again.
        if(themeId == -1) {
            themeId = ThemeUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.About59019_activity_title);

        // Each lookup is null-checked, so if the layout lacks a view, that field is skipped
        // instead of throwing.
        TextView tv = (TextView)findViewById(R.id.name);
        if(tv != null) {
            String name = getString(R.string.About59019_name);
            // An empty string means "not configured": the view keeps the visibility the layout
            // gave it and its text is untouched.
            if(!name.equals("")) {
                tv.setText(name);
                tv.setVisibility(View.VISIBLE);
            }
        }
        tv = (TextView)findViewById(R.id.title);
        if(tv != null) {
            String title = getString(R.string.About59019_title);
            if(!title.equals("")) {
                tv.setText(title);
                tv.setVisibility(View.VISIBLE);
            }
        }
        tv = (TextView)findViewById(R.id.description);
        if(tv != null) {
            String descr = getString(R.string.About59019_description);
            if(!descr.equals("")) {
                // Only the description is parsed as HTML, so tags in this string render as
                // styling; name and title are shown as plain text.
                tv.setText(Html.fromHtml(descr));
                tv.setVisibility(View.VISIBLE);
            }
        }

        // Icons are wired only when this container exists. It is made visible by the first icon
        // whose URL is non-empty. For example, if only the website string is set, the container
        // and the website icon become visible and the other four icons keep their layout
        // visibility; if all five are empty, the container is never touched.
        RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.buttonLayout);
        if(buttonLayout != null) {
            ImageView iv = (ImageView)findViewById(R.id.aboutUsFacebook);
            if(iv != null) {
                // Declared final so the anonymous listener can capture it; each click passes this
                // exact string to openUrl.
                final String facebookUrl = getString(R.string.About59019_facebook);
                if (!facebookUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.VISIBLE);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(facebookUrl);
                        }
                    });
                }
            }
            // Same pattern as the first icon, with its own view id and string resource; setting
            // the container visible again is harmless.
            iv = (ImageView)findViewById(R.id.aboutUsTwitter);
            if(iv != null) {
                final String twitterUrl = getString(R.string.About59019_twitter);
                if (!twitterUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.VISIBLE);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(twitterUrl);
                        }
                    });
                }
            }
            iv = (ImageView)findViewById(R.id.aboutUsLinkedIn);
            if(iv != null) {
                final String linkedinUrl = getString(R.string.About59019_linkedin);
                if (!linkedinUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.VISIBLE);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(linkedinUrl);
                        }
                    });
                }
            }
            iv = (ImageView)findViewById(R.id.aboutUsGooglePlus);
            if(iv != null) {
                final String googleplusUrl = getString(R.string.About59019_googleplus);
                if (!googleplusUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.VISIBLE);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(googleplusUrl);
                        }
                    });
                }
            }
            iv = (ImageView)findViewById(R.id.aboutUsWebsite);
            if(iv != null) {
                final String websiteUrl = getString(R.string.About59019_website);
                if (!websiteUrl.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.VISIBLE);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(websiteUrl);
                        }
                    });
                }
            }
        }

        findViewById(R.id.contentAdLayout);
        // Requests the content ad as the last step of creation, after all views are set up.
        AdManager.loadContentAd();
    }

    @Override
    public void onDelayedAdLoad() {
        // Issues the same content-ad request as the end of onCreate, after the base class's
        // handling.
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    protected void setContentView() {
        // Binds about_us_main, whose ids (name, title, description, buttonLayout and the five
        // icons) are the ones onCreate looks up.
        setContentView(R.layout.about_us_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable(){
        // Delegates to the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    


}
