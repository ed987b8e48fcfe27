/*
 * Shows the podcast preferences built from two XML resources, keeping each list preference's
 * summary equal to its chosen entry. It listens for shared preference changes only while resumed
 * and updates the summary of whichever list preference changed.
 */
package com.mivorio.dev233649.app217592;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;
	
	// Builds the preference hierarchy.
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.podcast_prefs);
		addPreferencesFromResource(R.xml.airbop_preferences);
		
		// When the consent store reports restricted, the notifications checkbox is shown but
		// cannot be changed.
		if(ConsentStore.isRestricted(MivorioApplication.getAppContext()))
		{
			CheckBoxPreference checkBoxPreference= (CheckBoxPreference)findPreference("enable_notifications");
			if(checkBoxPreference != null)
				checkBoxPreference.setEnabled(false);
		}
		
		PreferenceHelper.setUp(this);
		// Cached for onResume to refresh its summary.
		playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with the register call in onResume, so changes are not delivered while the screen
		// is paused.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Refresh the play mode summary from its current entry.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// A key with no matching preference gives null, which fails instanceof and is ignored, as
		// are non-list preferences.
		Preference preference = findPreference(key);
		if(preference instanceof ListPreference)
			preference.setSummary(((ListPreference)preference).getEntry());
	}
}
