/*
 * Shows the IMAP settings page and runs a login test when its test entry is tapped. The saved IMAP
 * fields are copied from the default SharedPreferences into the static DataClass fields, checked
 * in order for empty values, and a new PreferenceIMAPCheck thread is started. The thread reports
 * back through mHandler, which shows a success or failure toast on the UI thread.
 */
package com.ralsatro.carkit.benjamin.china.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.Toast;

import com.ralsatro.carkit.benjamin.china.DataClass;
import com.ralsatro.carkit.benjamin.china.R;

public class PreferenceIMAPSetting extends PreferenceActivity {

	/**
	 * Replaced on every login-test tap, so the handler calls destroy() on whichever thread was
	 * created last.
	 */
	private PreferenceIMAPCheck mPreferenceIMAPCheck;

	/**
	 * Created with the activity on the UI thread, so the toasts run there. PreferenceIMAPCheck
	 * sends EMAIL_OK for success and EMAIL_ERROR for failure.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PreferenceSettingValue.EMAIL_OK:
				Toast.makeText(getApplicationContext(),
						"Email Connection Complete", Toast.LENGTH_SHORT).show();
				mPreferenceIMAPCheck.destroy();
				break;
			case PreferenceSettingValue.EMAIL_ERROR:
				Toast.makeText(getApplicationContext(),
						"Email Connection Fail", Toast.LENGTH_SHORT).show();
				mPreferenceIMAPCheck.destroy();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.mailimapsetting);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		String key = getString(R.string.IMAPMailLogInTestKey);
		if (preference.equals(findPreference(key))) {
			// These are the default SharedPreferences that the page's preference entries write to,
			// so the values are those the user last saved on this screen.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			DataClass.EMailID = prefs.getString(
					getString(R.string.IMAPMailIDKey), "");
			DataClass.EMailPW = prefs.getString(
					getString(R.string.IMAPMailPWKey), "");
			DataClass.EMailAddress = prefs.getString(
					getString(R.string.IMAPMailAddressKey), "");
			// Here the default for a missing value is the empty string, so an unset SSL choice
			// stops at the empty check below.
			DataClass.EMailSSL = prefs.getString(
					getString(R.string.IMAPMailSSLKey), "");

			DataClass.EMailPORT = prefs.getString(
					getString(R.string.IMAPMailPortKey), "");

			// A new Thread object is needed for each test because a Thread can be started only
			// once.
			mPreferenceIMAPCheck = new PreferenceIMAPCheck(mHandler);

			// The fields are checked in this fixed order and only the first empty one gets a
			// toast; the thread starts only when all five are non-empty.
			if (DataClass.EMailID.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please Setting Your eMail Address", Toast.LENGTH_SHORT)
						.show();
			} else if (DataClass.EMailPW.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please Setting Your eMail Password",
						Toast.LENGTH_SHORT).show();
			} else if (DataClass.EMailAddress.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please Setting Your eMail POP Address",
						Toast.LENGTH_SHORT).show();
			} else if (DataClass.EMailSSL.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please Setting Your eMail SSL", Toast.LENGTH_SHORT)
						.show();
			} else if (DataClass.EMailPORT.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please Setting Your eMail PORT", Toast.LENGTH_SHORT)
						.show();
			} else
				mPreferenceIMAPCheck.start();

		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
