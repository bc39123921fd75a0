/*
 * Shows the first-screen preference page from settingfirstscreen and opens PreferenceSetting when
 * the entry keyed by the first_screen string is tapped; every tap, that one included, is then
 * passed on to the default handling.
 */
package com.ralsatro.carkit.benjamin.china.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.ralsatro.carkit.benjamin.china.R;

public class PreferenceFirstScreen extends PreferenceActivity {

	Preference mPreference;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settingfirstscreen);
		// Looked up once here, but the click handler looks the preference up again by key instead
		// of reading this field.
		mPreference = findPreference(getString(R.string.first_screen));

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String key = getString(R.string.first_screen);

		if (preference.equals(findPreference(key))) {
			Intent intent = new Intent(this, PreferenceSetting.class);
			startActivity(intent);

		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
