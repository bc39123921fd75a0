/*
 * Lets the user pick POP or IMAP from two checkboxes in mailpopimap, disabling one while the other
 * is checked so only one can be on. Checking POP opens PreferencePOPMailSetting and checking IMAP
 * opens PreferenceIMAPSetting; unchecking a box only re-enables the other.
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

public class PreferenceMailPOPIMAP extends PreferenceActivity {
	private CheckBoxPreference mPopCheck;
	private CheckBoxPreference mImapCheck;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.mailpopimap);
		mPopCheck = (CheckBoxPreference) findPreference(getString(R.string.SubMailPOPSelectKey));
		mImapCheck = (CheckBoxPreference) findPreference(getString(R.string.SubMailIMAPSelectKey));

		// Restores the disabled state from the saved check marks, because the click handler runs
		// only on taps.
		if (mPopCheck.isChecked()) {
			mImapCheck.setEnabled(false);

		} else {
			mImapCheck.setEnabled(true);

		}

		if (mImapCheck.isChecked()) {
			mPopCheck.setEnabled(false);

		} else {
			mPopCheck.setEnabled(true);

		}

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String key = getString(R.string.SubMailPOPSelectKey);
		if (preference.equals(findPreference(key))) {
			// The checkbox has already toggled when this handler runs, so isChecked() is the new
			// state and the settings page opens only when the box is turned on.
			if (mPopCheck.isChecked()) {
				mImapCheck.setEnabled(false);
				Intent intent = new Intent(this, PreferencePOPMailSetting.class);
				startActivity(intent);
			} else {
				mImapCheck.setEnabled(true);
			}

		}
		key = getString(R.string.SubMailIMAPSelectKey);
		if (preference.equals(findPreference(key))) {
			if (mImapCheck.isChecked()) {
				mPopCheck.setEnabled(false);
				Intent intent = new Intent(this, PreferenceIMAPSetting.class);
				startActivity(intent);
			} else {
				mPopCheck.setEnabled(true);
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
