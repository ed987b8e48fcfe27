/*
 * Builds the launcher list from an array resource of fully qualified activity class names. The
 * simple part of each name picks the string resource used as that row's title, and a tap starts
 * the class at the same index by name. The options menu adds an About entry.
 */
package com.mivorio.dev233649.app217592;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.activity_000_classes by their titles.
 */
public class Dashboard000 extends ActionBarListDashboardActivity {

    private String[] classes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // For a.b.SampleActivity this yields SampleActivity, so the title comes from
            // SampleActivity_activity_title; a name without a dot is kept whole.
            String simpleName = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            // getIdentifier returns 0 for a missing resource and getString then throws, so every
            // listed class needs its title string.
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Titles and class names share indexes, so the row position picks the class; it is
        // resolved inside this app's package.
        startActivity(new Intent().setClassName(this, classes[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard_000_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, MivorioAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
