/*
 * Keeps the SMS-on and SMS-off checkboxes from sms_on_off mutually exclusive: whichever is checked
 * disables the other. This is applied from the saved state when the page opens and again after
 * each tap. No tap on this page opens another screen.
 */
package com.ralsatro.carkit.benjamin.china.setting;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.ralsatro.carkit.benjamin.china.R;

public class PreferenceSMSOnOff extends PreferenceActivity {

	/**
	 * Package-private and set only in onCreate; the click handler relies on both being non-null.
	 */
	CheckBoxPreference mSMSOnCheckbox, mSMSOffCheckbox;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.sms_on_off);

		mSMSOnCheckbox = (CheckBoxPreference) findPreference(getString(R.string.SMSOnKey));

		mSMSOffCheckbox = (CheckBoxPreference) findPreference(getString(R.string.SMSOffKey));

		if (mSMSOnCheckbox.isChecked()) {
			mSMSOffCheckbox.setEnabled(false);
		} else {
			mSMSOffCheckbox.setEnabled(true);
		}

		if (mSMSOffCheckbox.isChecked()) {
			mSMSOnCheckbox.setEnabled(false);
		} else {
			mSMSOnCheckbox.setEnabled(true);
		}

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		String key = getString(R.string.SMSOnKey);
		if (preference.equals(findPreference(key))) {
			// The checkbox has already toggled when this handler runs, so isChecked() is the new
			// state.
			if (mSMSOnCheckbox.isChecked()) {
				mSMSOffCheckbox.setEnabled(false);
			} else {
				mSMSOffCheckbox.setEnabled(true);
			}

		}
		key = getString(R.string.SMSOffKey);
		if (preference.equals(findPreference(key))) {
			if (mSMSOffCheckbox.isChecked()) {
				mSMSOnCheckbox.setEnabled(false);
			} else {
				mSMSOnCheckbox.setEnabled(true);
			}
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
