/*
 * Keeps the mail-on and mail-off checkboxes from email_on_off mutually exclusive: whichever is
 * checked disables the other. This is applied from the saved state when the page opens and again
 * after each tap. Checking the on box also opens PreferenceMailPOPIMAP to choose the protocol.
 */
package com.ralsatro.carkit.benjamin.china.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.ralsatro.carkit.benjamin.china.R;

public class PreferenceMAILOnOff extends PreferenceActivity {
	private CheckBoxPreference mMailOnCheckbox, mMailOffCheckbox;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.email_on_off);

		// The casts need these keys to map to CheckBoxPreference entries in email_on_off; any
		// other preference type throws ClassCastException here.
		mMailOnCheckbox = (CheckBoxPreference) findPreference(getString(R.string.eMAILOnKey));

		mMailOffCheckbox = (CheckBoxPreference) findPreference(getString(R.string.eMAILOffKey));

		if (mMailOnCheckbox.isChecked()) {
			mMailOffCheckbox.setEnabled(false);
		} else {
			mMailOffCheckbox.setEnabled(true);
		}

		if (mMailOffCheckbox.isChecked()) {
			mMailOnCheckbox.setEnabled(false);
		} else {
			mMailOnCheckbox.setEnabled(true);
		}

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		String key = getString(R.string.eMAILOnKey);
		if (preference.equals(findPreference(key))) {
			// The checkbox has already toggled when this handler runs, so isChecked() gives the
			// new state; only a tap that turns it on opens the next page.
			if (mMailOnCheckbox.isChecked()) {
				mMailOffCheckbox.setEnabled(false);
				Intent intent = new Intent(this, PreferenceMailPOPIMAP.class);
				startActivity(intent);
			} else {
				mMailOffCheckbox.setEnabled(true);
			}

		}
		key = getString(R.string.eMAILOffKey);
		if (preference.equals(findPreference(key))) {
			if (mMailOffCheckbox.isChecked()) {
				mMailOnCheckbox.setEnabled(false);
			} else {
				mMailOnCheckbox.setEnabled(true);

			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
