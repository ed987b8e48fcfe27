/*
 * A settings screen that places the preferences fragment in its layout and uses the layout's
 * toolbar as the action bar, with Up closing the screen. A static helper reads the default play
 * mode from the same default preferences the fragment edits.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	/**
	 * Returns STREAM when nothing is stored; any stored value must be a PlayMode constant name for
	 * valueOf.
	 */
	public static PlayMode getDefaultPlayMode(Context context)
	{
		PlayMode result = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(prefs != null)
		{
			String name = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			result = PlayMode.valueOf(name);
		}
		return result;
	}	

	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);
		// Replaces the container's content, so the fragment is not added twice.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		
		toolbar = findViewById(R.id.toolbar);
		if(toolbar != null)
		{
			// Set before getSupportActionBar below, so that call returns this toolbar.
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Up closes this screen.
		if(item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Analytics.logScreenView(this, "Podcast Settings");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AdManager.onActivityStopped(this);
	}
}
